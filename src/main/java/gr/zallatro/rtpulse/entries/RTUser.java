package gr.zallatro.rtpulse.entries;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Κατασκευαστής για το αντικείμενο του μέλους. Υλοποιηση Parcelable ώστε το αντικείμενο να μεταφέρεται
 * ως όρισμα intent.
 */
public class RTUser implements Parcelable {

    public static final Creator<RTUser> CREATOR = new Creator<RTUser>() {
        @Override
        public RTUser createFromParcel(Parcel in) {
            return new RTUser(in);
        }

        @Override
        public RTUser[] newArray(int size) {
            return new RTUser[size];
        }
    };
    private int id;
    private String name;
    private String lname;
    private int credits;
    private int permissionLevel;
    private String image;
    private boolean canReserve;
    private boolean canEditProfile;
    private boolean canEditSchedule;
    private String email;
    private String birthday;
    private String phone;
    private String emphone;
    private String job;
    private String address;
    private String city;
    private String country;
    private String zip;
    private int gender;
    private int height;
    private int weight;

    /* Κενό μέλος: κενά κείμενα και μηδενικές τιμές */
    public RTUser() {
        name = "";
        lname = "";
        image = "";
        email = "";
        birthday = "";
        phone = "";
        emphone = "";
        job = "";
        address = "";
        city = "";
        country = "";
        zip = "";
    }

    /* Ένας γυμναστής από τον πίνακα TRAINERS */
    public RTUser(int permissionLevel, String img, int credits, String lname, String name, String email, int id) {
        this();
        this.permissionLevel = permissionLevel;
        this.image = img;
        this.credits = credits;
        this.lname = lname;
        this.name = name;
        this.email = email;
        this.id = id;
    }

    private RTUser(Parcel in) {
        id = in.readInt();
        name = in.readString();
        lname = in.readString();
        credits = in.readInt();
        permissionLevel = in.readInt();
        image = in.readString();
        canReserve = in.readByte() != 0;
        canEditProfile = in.readByte() != 0;
        canEditSchedule = in.readByte() != 0;
        email = in.readString();
        birthday = in.readString();
        phone = in.readString();
        emphone = in.readString();
        job = in.readString();
        address = in.readString();
        city = in.readString();
        country = in.readString();
        zip = in.readString();
        gender = in.readInt();
        height = in.readInt();
        weight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(lname);
        dest.writeInt(credits);
        dest.writeInt(permissionLevel);
        dest.writeString(image);
        dest.writeByte((byte) (canReserve ? 1 : 0));
        dest.writeByte((byte) (canEditProfile ? 1 : 0));
        dest.writeByte((byte) (canEditSchedule ? 1 : 0));
        dest.writeString(email);
        dest.writeString(birthday);
        dest.writeString(phone);
        dest.writeString(emphone);
        dest.writeString(job);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(zip);
        dest.writeInt(gender);
        dest.writeInt(height);
        dest.writeInt(weight);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public int getCredtis() {
        return credits;
    }

    public void setCredtis(int credits) {
        this.credits = credits;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isCanReserve() {
        return canReserve;
    }

    public void setCanReserve(boolean canReserve) {
        this.canReserve = canReserve;
    }

    public boolean isCanEditProfile() {
        return canEditProfile;
    }

    public void setCanEditProfile(boolean canEditProfile) {
        this.canEditProfile = canEditProfile;
    }

    public boolean isCanEditSchedule() {
        return canEditSchedule;
    }

    public void setCanEditSchedule(boolean canEditSchedule) {
        this.canEditSchedule = canEditSchedule;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmphone() {
        return emphone;
    }

    public void setEmphone(String emphone) {
        this.emphone = emphone;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // The trainers spinner shows the name, as RTSchedule does.
        return name;
    }
}
