package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

import java.util.List;

/**
 * A user's profile as the server sends it (login, register, /me, /users/{u} and user lists).
 * The api_key is only present in the login-type responses.
 */
public class Profile {
    private static transient Logger logger = Logger.getLogger(Profile.class);

    private int id;
    private String username;
    private String api_key;
    private String short_name;
    private String email;
    private String location;
    /**
     * "male" or "female".
     */
    private String sex;
    /**
     * yyyy-MM-dd
     */
    private String date_of_birth;
    private String bio;
    private String image;
    private String image_medium;
    private Background background;
    private List<Sport> sports;
    private Stats stats;
    /**
     * Whether the signed-in user follows this user.
     */
    private boolean following;

    public Profile() {
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAPIKey() {
        return api_key;
    }

    public String getShortName() {
        return short_name;
    }

    public String getEmail() {
        return email;
    }

    public String getLocation() {
        return location;
    }

    public String getGender() {
        return sex;
    }

    public boolean isUserMale() {
        return "male".equals(sex);
    }

    public String getDOB() {
        return date_of_birth;
    }

    public String getBio() {
        return bio;
    }

    public String getImage() {
        return image;
    }

    public String getMediumImage() {
        return image_medium;
    }

    /**
     * The mobile-sized background image, or null if the user has none.
     */
    public String getBackground() {
        return background == null ? null : background.getMobile();
    }

    /**
     * The names of the user's sports joined with commas, e.g. "Running, Cycling".
     */
    public String getSportsList() {
        StringBuilder sb = new StringBuilder();
        if (sports != null) {
            for (Sport sport : sports) {
                if (sport.name == null) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(sport.name);
            }
        }
        return sb.toString();
    }

    public Stats getStats() {
        return stats;
    }

    public boolean getFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", username='" + username + "', short_name='" + short_name + "', following=" + following + "}";
    }
}
