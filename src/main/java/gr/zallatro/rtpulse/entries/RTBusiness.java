package gr.zallatro.rtpulse.entries;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Τα στοιχεία της επιχείρησης (company.php). Parcelable ώστε να μεταφέρεται ως όρισμα intent.
 */
public class RTBusiness implements Parcelable {

    public static final Creator<RTBusiness> CREATOR = new Creator<RTBusiness>() {
        @Override
        public RTBusiness createFromParcel(Parcel in) {
            return new RTBusiness(in);
        }

        @Override
        public RTBusiness[] newArray(int size) {
            return new RTBusiness[size];
        }
    };

    private String name;
    private String brandname;
    private String vat;
    private String phone;
    private String address;
    private String city;
    private String doy;
    private String email;
    private String logo;
    private String type;
    private String website;

    public RTBusiness() {
        name = "";
        brandname = "";
        vat = "";
        phone = "";
        address = "";
        city = "";
        doy = "";
        email = "";
        logo = "";
        type = "";
        website = "";
    }

    private RTBusiness(Parcel in) {
        name = in.readString();
        brandname = in.readString();
        vat = in.readString();
        phone = in.readString();
        address = in.readString();
        city = in.readString();
        doy = in.readString();
        email = in.readString();
        logo = in.readString();
        type = in.readString();
        website = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(name);
        dest.writeString(brandname);
        dest.writeString(vat);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(doy);
        dest.writeString(email);
        dest.writeString(logo);
        dest.writeString(type);
        dest.writeString(website);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBrandname(String brandname) {
        this.brandname = brandname;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDoy(String doy) {
        this.doy = doy;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
