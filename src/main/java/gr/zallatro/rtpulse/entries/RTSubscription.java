package gr.zallatro.rtpulse.entries;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ένα πακέτο του μέλους (getpackets.php). Parcelable ώστε να μεταφέρεται ως όρισμα intent.
 */
public class RTSubscription implements Parcelable {

    public static final Creator<RTSubscription> CREATOR = new Creator<RTSubscription>() {
        @Override
        public RTSubscription createFromParcel(Parcel in) {
            return new RTSubscription(in);
        }

        @Override
        public RTSubscription[] newArray(int size) {
            return new RTSubscription[size];
        }
    };

    private int id;
    private int credits;
    private String name;
    private String duration;
    private String durationType;
    private String fromdate;
    private String purcdate;
    private String expires;

    public RTSubscription() {
        name = "";
        duration = "";
        durationType = "";
        fromdate = "";
        purcdate = "";
        expires = "";
    }

    private RTSubscription(Parcel in) {
        id = in.readInt();
        credits = in.readInt();
        name = in.readString();
        duration = in.readString();
        durationType = in.readString();
        fromdate = in.readString();
        purcdate = in.readString();
        expires = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeInt(id);
        dest.writeInt(credits);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(durationType);
        dest.writeString(fromdate);
        dest.writeString(purcdate);
        dest.writeString(expires);
    }

    public int getId() {
        return id;
    }

    public int getCredits() {
        return credits;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public String getDurationType() {
        return durationType;
    }

    public String getFromdate() {
        return fromdate;
    }

    public String getPurcdate() {
        return purcdate;
    }

    public String getExpires() {
        return expires;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationType(String durationType) {
        this.durationType = durationType;
    }

    public void setFromdate(String fromdate) {
        this.fromdate = fromdate;
    }

    public void setPurcdate(String purcdate) {
        this.purcdate = purcdate;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }
}
