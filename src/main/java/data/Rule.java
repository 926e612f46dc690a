/*
 * Immutable rule record: id, text and category, with created and updated times kept as strings.
 */
package data;

public class Rule {
    public final int id;
    public final String ruleText;
    public final String ruleCategory;
    public final String createdAt;
    public final String updatedAt;

    public Rule(int id, String ruleText, String ruleCategory, String createdAt, String updatedAt) {
        this.id = id;
        this.ruleText = ruleText;
        this.ruleCategory = ruleCategory;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
