/*
 * Carries a user's profile across an Android Parcel: ids and names, online state, distance,
 * coordinates, contact details, sex, age, birth and registration times, city, auth type, vehicle,
 * industry, region and a list of interest codes. writeToParcel writes the fields in one fixed
 * order, and CREATOR rebuilds the object by feeding reads in that same order straight into the
 * full constructor. That constructor's parameter order therefore has to match the write order. A
 * shorter constructor fills only the id, nickname, coordinates, online state and distance; getters
 * and setters expose every field, and addInterest appends one code to the list.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** ==============================================
 * 包名   ： com.teltelio.myclub.parcel
 * 类名   ： UserParcel
 * 功能   ： 详情
 * =============================================**/
public class UserParcel implements Parcelable {

	private long user_id;
    private String user_name;
    private String nick_name ;
    private int online;//是否在线
    private float distance;//与自已距离
    private long longitude;//当前坐标,经度
    private long latitude;//当前坐标,纬度
    private String user_info;//用户简介
    private String vehicle_no;//车牌号
    private String phone;//用户手机号
    private byte sex;//用户性别
    private byte age;//用户年龄
    private String email;//用户电子邮件
    private long birth;//用户生日
    private String city;//用户城市
    private byte auth_type;//用户实名认证类型
    private String brief;//用户个人简介
    private long apply_time;//注册时间
    private String vehicle_code;//用户车型
    private String industry;//用户行业
    private String region;//必选区域
    /**
     * Initialized empty so addInterest works on a fresh object; the full constructor and
     * setInterest replace it by reference, and addInterest throws NullPointerException if the list
     * was set to null.
     */
    private ArrayList<Integer> interest=new ArrayList<Integer>();//感兴趣的方向
    
    public UserParcel(){
    	
    }
    
    /**
     * Long.parseLong turns the string id into the numeric user_id, so "42" becomes 42L, while null
     * or a non-numeric string throws NumberFormatException before anything is assigned. The int
     * distance is widened to float. Every field not set here keeps its default: null strings, zero
     * numbers and the empty interest list.
     */
    public UserParcel(String strUserId,String strNickName,long longitude,long latitude,int iOnline,int distance){
    	this.user_id     = Long.parseLong(strUserId);
    	this.nick_name   = strNickName;
    	this.latitude    = latitude;
    	this.longitude   = longitude;
    	this.online      = iOnline;
    	this.distance    = distance;
    }
    
    /**
     * The parameters end with vehicle_code, interest, industry, region, which differs from the
     * field declaration order but matches writeToParcel and createFromParcel; keep all three
     * aligned when adding a field.
     */
    public UserParcel(long user_id, String user_name, String nick_name,
			int online, float distance,
			long longitude, long latitude, String user_info,
			String vehicle_no, String phone, byte sex,
			byte age, String email, long birth, String city,
			byte auth_type, String brief, long apply_time,
			String vehicle_code, ArrayList<Integer> interest, String industry,String region) {
		super();
		this.user_id = user_id;
        this.user_name = user_name;
        this.nick_name = nick_name;
        this.online = online;
        this.distance = distance;
        this.longitude = longitude;
        this.latitude = latitude;
        this.user_info = user_info;
        this.vehicle_no = vehicle_no;
        this.phone = phone;
        this.sex = sex;
        this.age = age;
        this.email = email;
        this.birth = birth;
        this.city = city;
        this.auth_type = auth_type;
        this.brief = brief;
        this.apply_time = apply_time;
        this.vehicle_code = vehicle_code;
        this.interest = interest;
        this.industry = industry;
        this.region = region;
	}
    
	/** 
	 * 返回为0即可，这样写是为了符合Parcelable Java规范
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     * 
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Flatten this object in to a Parcel.
     * 
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Each write here has a matching read at the same position in createFromParcel. sex, age
		// and auth_type go out as single bytes and the interest list goes through writeList. Null
		// strings are written as a null marker that reads back as null.
		dest.writeLong(user_id);
        dest.writeString(user_name);
        dest.writeString(nick_name);
        dest.writeInt(online);
        dest.writeFloat(distance);
        dest.writeLong(longitude);
        dest.writeLong(latitude);
        dest.writeString(user_info);
        dest.writeString(vehicle_no);
        dest.writeString(phone);
        dest.writeByte(sex);
        dest.writeByte(age);
        dest.writeString(email);
        dest.writeLong(birth);
        dest.writeString(city);
        dest.writeByte(auth_type);
        dest.writeString(brief);
        dest.writeLong(apply_time);
        dest.writeString(vehicle_code);
        // The list sits between vehicle_code and industry, so the reader must take it with
        // readArrayList at exactly that position.
        dest.writeList(interest);
        dest.writeString(industry);
        dest.writeString(region);
	}
	
	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public long getLongitude() {
		return longitude;
	}

	public void setLongitude(long longitude) {
		this.longitude = longitude;
	}

	public long getLatitude() {
		return latitude;
	}

	public void setLatitude(long latitude) {
		this.latitude = latitude;
	}

	public String getUser_info() {
		return user_info;
	}

	public void setUser_info(String user_info) {
		this.user_info = user_info;
	}

	public String getVehicle_no() {
		return vehicle_no;
	}

	public void setVehicle_no(String vehicle_no) {
		this.vehicle_no = vehicle_no;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * The byte field is widened with its sign, so values range from -128 to 127 and a stored byte
	 * of -1 returns -1; the same holds for getAge and getAuth_type.
	 */
	public int getSex() {
		return sex;
	}

	/**
	 * Takes a byte while the getter returns int, so a value from getSex must be cast back to byte
	 * before it can be passed here.
	 */
	public void setSex(byte sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(byte age) {
		this.age = age;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getBirth() {
		return birth;
	}

	public void setBirth(long birth) {
		this.birth = birth;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAuth_type() {
		return auth_type;
	}

	public void setAuth_type(byte auth_type) {
		this.auth_type = auth_type;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public long getApply_time() {
		return apply_time;
	}

	public void setApply_time(long apply_time) {
		this.apply_time = apply_time;
	}

	public String getVehicle_code() {
		return vehicle_code;
	}

	public void setVehicle_code(String vehicle_code) {
		this.vehicle_code = vehicle_code;
	}

	public ArrayList<Integer> getInterest() {
		return interest;
	}

	public void setInterest(ArrayList<Integer> interest) {
		this.interest = interest;
	}
	public void addInterest(int value) {
		this.interest.add(value);
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getRegion() { return region; }

	public void setRegion(String value) { region = value; }
	
	public static final Parcelable.Creator<UserParcel> CREATOR = new Parcelable.Creator<UserParcel>() {

		@Override
		public UserParcel createFromParcel(Parcel source) {

			// Arguments are evaluated left to right, so the reads consume the parcel in write
			// order: long, two strings, int, float, two longs, three strings, two bytes, string,
			// long, string, byte, string, long, string, list, then two strings.
			return new UserParcel(source.readLong(),source.
					readString(), source.readString(),source.readInt(),
					source.readFloat(), source.readLong(), source.
					readLong(), source.readString(),source.readString(),
					source.readString(), source.readByte(),source.
					readByte(),source.readString(),source.readLong(),
					source.readString(),source.readByte(),
					source.readString(),source.readLong(),source.readString(),
					(ArrayList<Integer>) source.readArrayList(getClass().getClassLoader()),
                    source.readString(),source.readString());		
			}

		@Override
		public UserParcel[] newArray(int size) {
			
			return new UserParcel[size];
		}
	};

	@Override
	public String toString() {
		return "UserParcel [user_id=" + user_id + ", user_name=" + user_name
				+ ", nick_name=" + nick_name + ", online=" + online
				+ ", distance=" + distance + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", user_info=" + user_info
				+ ", vehicle_no=" + vehicle_no + ", phone=" + phone + ", sex="
				+ sex + ", age=" + age + ", email=" + email + ", birth="
				+ birth + ", city=" + city + ", auth_type=" + auth_type
				+ ", brief=" + brief + ", apply_time=" + apply_time
				+ ", vehicle_code=" + vehicle_code + ", interest=" + interest
				+ ", industry=" + industry + ", region=" + region +"]";
	}
	
}
