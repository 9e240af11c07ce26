// Stand-in for Fabric Loader's Mixin service bootstrap, not part of the mod: names MixinServiceStandin.
package standin.loader;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinServiceBootstrapStandin implements IMixinServiceBootstrap {
    @Override public String getName() { return "Standin/Fabric"; }
    @Override public String getServiceClassName() { return MixinServiceStandin.class.getName(); }
    @Override public void bootstrap() {}
}
