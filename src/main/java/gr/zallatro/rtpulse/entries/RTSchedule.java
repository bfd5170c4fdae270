/*
 * Holds one scheduled class entry with its date, time, trainer, seat counts, waitlist figures and
 * display details, and can be packed into a Parcel so it travels inside an intent. The name
 * constructor gives every other field an empty or zero default, and setters fill them in
 * afterwards. writeToParcel and the private Parcel constructor copy all fields in one fixed order.
 */
package gr.zallatro.rtpulse.entries;

import android.os.Parcel;
import android.os.Parcelable;

/**
* Κατασκευαστής για το αντικείμενο του προγράμματος. Υλοποιηση Parcelable ώστε το αντικείμενο να μεταφέρεται
* ως όρισμα intent.
*/

public class RTSchedule implements Parcelable {

    /**
     * Android rebuilds Parcelable objects through this public static CREATOR, which hands each
     * Parcel to the private constructor.
     */
    public static final Creator<RTSchedule> CREATOR = new Creator<RTSchedule>() {
        @Override
        public RTSchedule createFromParcel(Parcel in) {
            return new RTSchedule(in);
        }

        @Override
        public RTSchedule[] newArray(int size) {
            return new RTSchedule[size];
        }
    };
    private String date, time, trainer, duration, description, name, color, img;
    /**
     * id starts at 0 from its initializer, and the name constructor leaves it there until setId is
     * called.
     */
    private int id = 0, seat, seats, freeSeats, day, classID, reservations, trainerId, waitSeats, waitList;
    private boolean active, userReserved, weekly, exercises;

    /* Αρχικοποίηση τιμών */
    /* Constructor */
    public RTSchedule(String name) {
        // Strings start as "" instead of null, and numbers at 0, so getters return a value before
        // any setter runs.
        this.name = name;
        date = "";
        time = "";
        description = "";
        duration = "";
        trainer = "";
        userReserved = false;
        day = 0;
        seat = 0;
        seats = 0;
        freeSeats = 0;
        waitList = 0;
        waitSeats = 0;
        classID = 0;
        trainerId = 0;
        active = false;
        weekly = false;
        color = "";
        img = "";
        reservations = 0;
        exercises = false;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, because a Parcel carries
     * no field names; one step out of line shifts every later value into the wrong field. Booleans
     * travel as bytes, and any nonzero byte reads as true.
     */
    private RTSchedule(Parcel in) {
        active = in.readByte() != 0;
        classID = in.readInt();
        date = in.readString();
        day = in.readInt();
        description = in.readString();
        duration = in.readString();
        freeSeats = in.readInt();
        id = in.readInt();
        name = in.readString();
        seat = in.readInt();
        seats = in.readInt();
        time = in.readString();
        trainer = in.readString();
        userReserved = in.readByte() != 0;
        trainerId =  in.readInt();
        waitSeats = in.readInt();
        waitList = in.readInt();
        weekly = in.readByte() != 0;
        color = in.readString();
        img = in.readString();
        reservations = in.readInt();
        exercises = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 means no special contents, such as file descriptors, are flattened into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor: active, classID, date, day,
        // description, and so on through to exercises. A new field has to be added at the same
        // position in both methods.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeInt(classID);
        dest.writeString(date);
        dest.writeInt(day);
        dest.writeString(description);
        dest.writeString(duration);
        dest.writeInt(freeSeats);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(seat);
        dest.writeInt(seats);
        dest.writeString(time);
        dest.writeString(trainer);
        dest.writeByte((byte) (userReserved ? 1 : 0));
        dest.writeInt(trainerId);
        dest.writeInt(waitSeats);
        dest.writeInt(waitList);
        dest.writeByte((byte) (weekly ? 1 : 0));
        dest.writeString(color);
        dest.writeString(img);
        dest.writeInt(reservations);
        dest.writeByte((byte) (exercises ? 1 : 0));
    }


    /* Getters for the entry */
    public int getClassId() {
        return classID;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public int getFreeSeats() {
        return freeSeats;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSeat() {
        return seat;
    }

    public int getSeats() {
        return seats;
    }

    public String getTime() {
        return time;
    }

    public String getTrainer() {
        return trainer;
    }

    public boolean getUserReserved() {
        return userReserved;
    }

    public int getWaitSeats() {
        return waitSeats;
    }

    public int getWaitList() {
        return waitList;
    }

    public boolean isActive() {
        return active;
    }

    public String getColor() {
        return color;
    }

    public String getImg() {
        return img;
    }

    public boolean hasExercises() {
        return exercises;
    }

    public int getReservations() {
        return reservations;
    }
    /* Setters for the entry */

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setClassId(int classID) {
        this.classID = classID;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFreeSeats(int freeSeats) {
        this.freeSeats = freeSeats;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTrainer(String trainer) {
        this.trainer = trainer;
    }

    public void setUserReserved(boolean b) {
        userReserved = b;
    }

    public void setWaitSeats(int seats) {
        waitSeats = seats;
    }

    public void setWaitList(int waitList) {
        this.waitList = waitList;
    }


    public int getTrainerId() {
        return trainerId;
    }

    public void setTrainerId(int id) {
        trainerId = id;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setReservations(int res) {
        reservations = res;
    }

    public void setHasExercises(boolean hasExercises) {
        exercises = hasExercises;
    }

    @Override
    public String toString() {
        // Returns only the name, so views that render an entry through toString, such as a plain
        // ArrayAdapter, show just the class name.
        return name;
    }

    /**
     * weekly is set only through setWeekly after construction and is carried through the Parcel
     * like the other flags.
     */
    public boolean isWeekly() {
        return weekly;
    }

    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }
}
