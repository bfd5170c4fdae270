/*
 * Holds one exercise as fixed values: id, name, duration, break, repeat count and description, set
 * once by the constructor and read back through getters.
 */
package gr.zallatro.rtpulse.entries;

/**
* Κατασκευαστής για το αντικείμενο της άσκησης.
*/

public class RTExercise {
    private int id, duration, exbreak, repeats;
    private String name, description;

    /**
     * Arguments come in the order id, name, duration, exbreak, repeats, description, which differs
     * from the order the fields are declared in.
     */
    public RTExercise(int id, String name, int duration, int exbreak, int repeats, String description) {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.exbreak = exbreak;
        this.repeats = repeats;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public int getExbreak() {
        return exbreak;
    }

    public int getRepeats() {
        return repeats;
    }

    public String getDescription() {
        return description;
    }
}
