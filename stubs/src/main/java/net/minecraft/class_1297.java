// Stand-in for Minecraft 1.20.1's Entity (intermediary class_1297), not part of the mod:
// a position in a world and whether it is in water; a 0.6 wide, 1.8 high box.
package net.minecraft;

public abstract class class_1297 {
    private final class_1937 world;
    private double x;
    private double y;
    private double z;
    private boolean touchingWater;
    private boolean submergedInWater;

    protected class_1297(class_1937 world) {
        this.world = world;
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getY */
    public final double method_23318() {
        return y;
    }

    /** getBlockPos */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getBoundingBox */
    public class_238 method_5829() {
        return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    /** Sets the water state; a submerged entity is also touching water. */
    public void setInWater(boolean touching, boolean submerged) {
        touchingWater = touching || submerged;
        submergedInWater = submerged;
    }

    /** isTouchingWater */
    public boolean method_5799() {
        return touchingWater;
    }

    /** isSubmergedInWater */
    public boolean method_5869() {
        return submergedInWater;
    }

    /** isAlive */
    public boolean method_5805() {
        return true;
    }
}
