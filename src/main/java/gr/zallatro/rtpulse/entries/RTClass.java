package gr.zallatro.rtpulse.entries;

/**
 * Ένας τύπος μαθήματος (getTable.php, table=Class), όπως τον δείχνει η λίστα μαθημάτων.
 */
public class RTClass {

    private int id;
    private String name;
    private int duration;

    public RTClass(int id, String name, int duration) {
        this.id = id;
        this.name = name;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // The classes spinner shows the name.
        return name;
    }
}
