package unnamed;

public final class SkillInfo {

    public String name;
    public int uses;
    public int tier;
    public int cooldown;
    public int[] effectIds;

    public SkillInfo(String name, int uses, int tier, int cooldown, int[] effectIds) {
        this.name = name;
        this.uses = uses;
        this.tier = tier;
        this.cooldown = cooldown;
        // The array is stored as given, so later changes by the caller show here.
        this.effectIds = effectIds;
    }
}
