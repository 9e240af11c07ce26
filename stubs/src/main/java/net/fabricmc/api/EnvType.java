// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (not part of the mod).
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
