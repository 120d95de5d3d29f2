/*
 * Plain bean of profile fields that ContextSdk turns into JSON for upload and rebuilds on
 * read-back. It has no logic, and unset fields keep Java defaults: null strings, 0 for dob and
 * age, and false for the flags.
 */
package velverix.activitysdk;

/**
 * The user profile that ContextSdk.setUser uploads and getUser reads back.
 */
public class User {
	private String name;
	private String email;
	private String phone;
	private String gender;
	/**
	 * A long that setUser and getUser carry through unchanged, as ContextSdkTest checks with
	 * 631152000000L.
	 */
	private long dob;
	private boolean employed;
	private String employmentType;
	private String educationType;
	private boolean married;
	/**
	 * Starts at 0 when unset; a change such as 36 to 37 is enough for setUser to upload again.
	 */
	private int age;

	public String getName(){return this.name;}
	public void setName(String name){this.name = name;}
	public String getEmail(){return this.email;}
	public void setEmail(String email){this.email = email;}
	public String getPhone(){return this.phone;}
	public void setPhone(String phone){this.phone = phone;}
	public String getGender(){return this.gender;}
	public void setGender(String gender){this.gender = gender;}
	public long getDob(){return this.dob;}
	public void setDob(long dob){this.dob = dob;}
	public boolean isEmployed(){return this.employed;}
	public void setEmployed(boolean employed){this.employed = employed;}
	public String getEmploymentType(){return this.employmentType;}
	public void setEmploymentType(String employmentType){this.employmentType = employmentType;}
	public String getEducationType(){return this.educationType;}
	public void setEducationType(String educationType){this.educationType = educationType;}
	public boolean isMarried(){return this.married;}
	public void setMarried(boolean married){this.married = married;}
	public int getAge(){return this.age;}
	public void setAge(int age){this.age = age;}
}
