package dalrilio.smartpuck.entities;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Cache of the latest puck values. Each message's first character picks its type and the rest
 * holds fixed-position fields.
 */
public class BTData {

    public Float batteryPercentage;
    public Integer pressureSetting;
    public Integer currentPressure;
    public boolean puck_on;
    public boolean connected;

    private final String TAG = this.getClass().getSimpleName();

    public BTData() {}

    /**
     * Codes matched against the leading digit of a message; ERROR is also returned when that digit
     * cannot be parsed.
     */
    public class DataType {
        public static final int BATTERY_STATUS = 3;
        public static final int CURRENT_PRESSURE = 4;
        public static final int ON_OFF = 6;
        public static final int RECONNECTED = 7;
        public static final int ERROR = -1;
    }

    /**
     * Sets the battery fraction from the voltage reading and returns it as a
     * rounded percentage
     * @param remoteString - string to parse
     * @return battery percentage
     */
    private String parseBatteryLevelFromString(String remoteString) {
        // A malformed message returns the last cached value, or nothing before the first valid
        // reading.
        if (remoteString.length() != 6) {
            return batteryPercentage == null ? "" : String.valueOf(Math.round(batteryPercentage * 100));
        }
        // voltage reading
        String battery = remoteString.substring(2,6);
        try {
            float batteryLevel = Float.parseFloat(battery);
            // The voltage is clamped to 3.0–4.15 and scaled linearly; for example 3.575 gives
            // (0.575 / 1.15) = 0.5, which is 50%.
            batteryLevel = batteryLevel > 4.15f ? 4.15f : batteryLevel;
            batteryLevel = batteryLevel < 3.0f ? 3.0f : batteryLevel;
            batteryLevel = (batteryLevel - 3.0f) / (4.15f - 3.0f);
            batteryPercentage = batteryLevel;
            return String.valueOf(Math.round(batteryPercentage * 100));
        } catch (NumberFormatException e) {
            return batteryPercentage == null ? "" : String.valueOf(Math.round(batteryPercentage * 100));
        } catch (NullPointerException e) {
            return String.valueOf(Math.round(batteryPercentage * 100));
        }
    }

    /**
     * Set and return the current pressure as a string
     * @param remoteString - string to parse
     * @return current pressure
     */
    private String parseCurrentPressureFromString(String remoteString) {
        if (remoteString.length() != 4) {
            return "";
        }
        String temp = remoteString.substring(2,4);
        String currentPres = "";
        // A leading zero is dropped, for example "4x07" gives "7". A non-numeric field gives an
        // empty string and keeps the last value.
        if (temp.substring(0, 1).equalsIgnoreCase("0")) {
            currentPres = temp.substring(1);
        } else {
            currentPres = temp;
        }
        try {
            currentPressure = Integer.parseInt(currentPres);
        } catch (NumberFormatException e) {
            return "";
        }
        return currentPres;
    }

    private String parseOnOff(String remoteString) {
        if (remoteString.length() < 6) {
            return "";
        }

        // The third character is the on/off flag; any other value leaves puck_on unchanged.
        String onRet = remoteString.substring(2,3);
        if (onRet.equalsIgnoreCase("0")) {
            puck_on = false;
        } else if (onRet.equalsIgnoreCase("1")) {
            puck_on = true;
        }

        // Get the pressure setting
        onRet = remoteString.substring(4,6);
        // The pressure setting is taken from characters five and six, so "6x1x12" gives 12; a
        // non-numeric value gives an empty string and keeps the last setting.
        try {
            pressureSetting = Integer.parseInt(onRet);
        } catch (NumberFormatException e) {
            return "";
        }
        return onRet;
    }

    /**
     * Parse the returnType from the remote string
     */
    public int getType(String remoteString) {

        if (remoteString.length() == 0) {
            return DataType.ERROR;
        }
        int typeReturn;
        try {
            // Only the first digit is used, so "31234" gives 3. Any other digit passes through and
            // falls to the default branch.
            typeReturn = Integer.parseInt(remoteString.substring(0,1));
        } catch (NumberFormatException e) {
            return DataType.ERROR;
        }
        return typeReturn;
    }

    public int getType(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return DataType.ERROR;
        }
        return getType(new String(bytes));
    }


    /**
     * Returns an empty string for an empty or untyped message, the parsed value for a known type,
     * and the raw text for any other digit.
     */
    public String updateWithBytes(byte[] bytes) {

        Integer returnType = getType(bytes);
        String message = "";

        if (returnType == DataType.ERROR) {
            return message;
        }

        String remoteString = new String(bytes);

        switch (getType(bytes))
        {
            case DataType.BATTERY_STATUS:
                message = parseBatteryLevelFromString(remoteString);
                Crashlytics.log(Log.DEBUG, TAG, "Battery Status: " + message);
                break;
            case DataType.CURRENT_PRESSURE:
                message = parseCurrentPressureFromString(remoteString);
                Crashlytics.log(Log.DEBUG, TAG, "Current Pressure: " + message);
                break;
            case DataType.ON_OFF:
                message = parseOnOff(remoteString);
                Crashlytics.log(Log.DEBUG, TAG, "Pressure Setting: " + message);
                break;
            case DataType.RECONNECTED:

                connected = true;
                message = "reconnected";
                break;
            default:
                message = remoteString;
                break;
        }

        return message;
    }
}
