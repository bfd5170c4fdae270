package gr.zallatro.rtpulse.entries;

/**
 * Μία κράτηση του μέλους. type 1 κράτηση, 2 ακύρωση.
 */
public class RTReservation {

    private int id;
    private int type;
    private String date;
    private String time;
    private String className;
    private String seat;
    private String comments;

    public RTReservation() {
        date = "";
        time = "";
        className = "";
        seat = "";
        comments = "";
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getClassName() {
        return className;
    }

    public String getSeat() {
        return seat;
    }

    public String getComments() {
        return comments;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
