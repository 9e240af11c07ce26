// Stand-in for Minecraft 1.20.1's LivingEntity (intermediary class_1309), not part of the mod:
// an entity with health; alive while health is above zero.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private float maxHealth = 20f;
    private float health = 20f;

    protected class_1309(class_1937 world) {
        super(world);
    }

    /** getHealth */
    public float method_6032() {
        return health;
    }

    /** getMaxHealth */
    public float method_6063() {
        return maxHealth;
    }

    /** setHealth: kept between 0 and the maximum. */
    public void method_6033(float value) {
        health = Math.max(0f, Math.min(value, maxHealth));
    }

    /** Sets the maximum health (the game's attribute); health is kept within it. */
    public void setMaxHealth(float value) {
        maxHealth = value;
        method_6033(health);
    }

    @Override
    public boolean method_5805() {
        return health > 0f;
    }
}
