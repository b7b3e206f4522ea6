/*
 * Holds three date strings that Gson fills from JSON and decides whether such a date has been
 * reached; the JSON key dateShowAds fills the field endDate. isDatePassed parses a day-month-year
 * digit string and compares it with the current time, and isAdsDatePassed applies it to endDate.
 */
package app.moreapps.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdsConfig {
    /**
     * The JSON key and the field name differ, so renaming the field keeps the mapping only while
     * this annotation stays.
     */
    @SerializedName("dateShowAds")
    public String endDate;
    @SerializedName("dateShowMoreApps")
    public String dateShowMoreApps;
    @SerializedName("dateShowOther")
    public String dateShowOther;

    public AdsConfig(String endDate, String dateShowMoreApps, String dateShowOther) {
        this.endDate = endDate;
        this.dateShowMoreApps = dateShowMoreApps;
        this.dateShowOther = dateShowOther;
    }

    public boolean isDatePassed(String dateStr) {
        // Each call builds its own formatter, so no instance is shared between threads. The parsed
        // value is midnight at the start of that day in the default time zone, so the date counts
        // as passed as soon as that day begins.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        try {
            Date givenDate = formatter.parse(dateStr);
            Date currentDate = new Date();
            return givenDate.before(currentDate);
        } catch (Exception e) {
            // Missing or unparsable dates count as already passed
            return true;
        }
    }

    public boolean isAdsDatePassed() {
        return isDatePassed(endDate);
    }

    @NonNull
    @Override
    public String toString() {
        return "AdsConfig{" +
                "dateShowAds='" + endDate + '\'' +
                ", dateShowMoreApps=" + dateShowMoreApps +
                ", dateShowOther=" + dateShowOther +
                '}';
    }
}
