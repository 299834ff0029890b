/*
 * Holds the values of a subscription form: name, a sex code, birth year, month and day, a mail
 * address and a mail-check flag, all set and read through accessors. The three birth fields start
 * at -1 until setBirth or their single setters fill them. getBirthString and getBirthParameter
 * both pass year, month and day, in that order, to string resources, but use two different format
 * resources. equals and hashCode are inherited unchanged from Object, so no field takes part in
 * comparison.
 */
package jp.co.sylalio.conanportal.android.app.model;

import android.content.Context;

import java.io.Serializable;

import jp.co.sylalio.conanportal.android.app.R;

public class SubscriptionInfoData implements Serializable {

    private String name = null;
    /**
     * The sex code starts at 2 until setSex is called.
     */
    private int sex = 2;
    private int year = -1;
    private int monthOfYear = -1;
    private int dayOfMonth = -1;
    private String mail = null;



    /**
     * Package-private and false until setMailCheck is called.
     */
    boolean mailCheck;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }
    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getYear() {
        return year;
    }
    public void setYear(int year) {
        this.year = year;
    }

    public int getMonthOfYear() {
        return monthOfYear;
    }

    public void setMonthOfYear(int monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }


    /**
     * Sets all three birth fields in one call; the values are stored as given without range
     * checks.
     */
    public void setBirth(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
    }

    /**
     * 誕生日の表記を返す
     * @param context いずれかのContext
     * @return 文字列
     */
    public String getBirthString(Context context) {
        // Formats through the birthday_format resource; the resource decides the order in which
        // the three values appear.
        return context.getString(R.string.birthday_format, year, monthOfYear, dayOfMonth);
    }
    /**
     * 誕生日の表記を返す
     * @return 文字列
     */
    public String getBirthParameter(Context context) {
        // Same three arguments as getBirthString, but formatted through the
        // birthday_format_parameter resource.
        return context.getString(R.string.birthday_format_parameter, year, monthOfYear, dayOfMonth);
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public boolean isMailCheck() {
        return mailCheck;
    }

    public void setMailCheck(boolean mailCheck) {
        this.mailCheck = mailCheck;
    }

    @Override
    public String toString() {
        return "SubscriptionInfoData{" +
                "name='" + name + '\'' +
                ", sex=" + sex +
                ", year=" + year +
                ", monthOfYear=" + monthOfYear +
                ", dayOfMonth=" + dayOfMonth +
                ", mail='" + mail + '\'' +
                ", mailCheck=" + mailCheck +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubscriptionInfoData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Object's identity hash, which stays consistent with the identity-based equals.
        int result = super.hashCode();
        return result;
    }

}
