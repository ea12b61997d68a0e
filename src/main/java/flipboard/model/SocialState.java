/*
 * Holds a state endpoint's success flag and error message, and prints itself as JSON.
 */
package flipboard.model;

import flipboard.json.JsonSerializer;

/** A reply of the social state endpoints: did it succeed, and why not. */
public class SocialState {
    public boolean succeeded;
    public String errorMessage;

    @Override
    public String toString() {
        // Serializes the whole object, so subclasses also print their extra fields.
        return JsonSerializer.toJson(this);
    }
}
