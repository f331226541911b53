package members;

/**
 * A family member as typed in the invite form: name and phone, both trimmed.
 */
public class FamilyMember {
    private String name = "";
    private String phone = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
