/*
 * Holds one reservation row: the reservation and user ids, the displayed name, the seat number and
 * whether attendance is marked. ReservationListAdapter reads it to draw the row and updates
 * attendance when the row's checkbox changes.
 */
package gr.zallatro.rtpulse.adapters;

/**
 * model/java class for list view items
 *
 */
public class ReservationItem {
    private int id, userId;
    private String reservationName;
    private int seat;
    private boolean attendance;

    public ReservationItem(int id, int userId, String reservationName, int seat, boolean attendance) {
        this.id = id;
        this.userId = userId;
        this.reservationName = reservationName;
        this.seat = seat;
        this.attendance = attendance;
    }

    /**
     * Package-private, as is isAttendance, so only classes in this package read them.
     */
    String getReservationName() {
        return reservationName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    boolean isAttendance() {
        return attendance;
    }

    public void setAttendance(boolean attendance) {
        this.attendance = attendance;
    }
}
