/*
 * Read-only model of a logged training whose snake_case fields have no setters and are filled from
 * outside. Plain getters return the stored values. The Str getters format to two decimals, and
 * they convert to imperial units when the user has not chosen metric, which implies the stored
 * values are metric.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Time;
import com.britemex.dakota.action.UserAction;

import java.util.List;

public class TrainingLog {
    private static Logger logger = Logger.getLogger(TrainingLog.class);

    Exercise exercise;
    String path;
    boolean has_map;
    float distance;
    float altitude_gain;
    float altitude_loss;
    float amount;
    float average_pace;
    float top_pace;
    List<PaceData> pace;
    List<AltitudeData> altitude;
    List<Split> splits;
    float weight;
    String map_thumbnail;
    int id;
    /**
     * Seconds. Stored as a float but cut to an int when formatted.
     */
    float time = 0; //seconds.

    public Exercise getExercise() {
        return exercise;
    }

    public boolean hasMap() {
        return has_map;
    }

    public List<AltitudeData> getAltitude() {
        return altitude;
    }

    public float getAveragePace() {
        return average_pace;
    }

    public float getDistance() {
        return distance;
    }

    public float getAltGain() {
        return altitude_gain;
    }

    /**
     * Treats average_pace as seconds per kilometre and prints decimal minutes, not m:ss. For
     * example, 300 gives "5.00" in metric, and 300 * 1.609344 / 60 gives "8.05" per mile.
     */
    public String getAveragePaceStr() {
        if(UserAction.get().useMetric()) {
            return String.format("%.2f", average_pace / 60f);
        } else {
            return String.format("%.2f", average_pace * 1.6093440006146922 / 60f);
        }
    }

    /**
     * Converts metres to feet when not metric, so 100 gives "328.08".
     */
    public String getAltGainStr() {
        if(UserAction.get().useMetric()) {
            return String.format("%.2f", altitude_gain);
        }
        else {
            return String.format("%.2f", altitude_gain * 3.28083989376);
        }
    }

    public String getAltLossStr() {
        if(UserAction.get().useMetric()) {
            return String.format("%.2f", altitude_loss);
        }
        else {
            return String.format("%.2f", altitude_loss * 3.28083989376);
        }
    }

    public float getAltLoss() {
        return altitude_loss;
    }

    public List<PaceData> getPace() {
        return pace;
    }

    public float getTopPace() {
        return top_pace;
    }

    public int getId() {
        return id;
    }

    /**
     * The local Time variable shadows the field, so this.time is needed to read the seconds. The
     * h:mm:ss form is used only when Time reports a nonzero hour count; otherwise the result is
     * m:ss.
     */
    public String getTimeStr() {
        logger.debug("Getting time value2:" + time);
        Time time = new Time(0, 0, (int)this.time);
        if (time.getHours() > 0) {
            return String.format("%d:%02d:%02d", time.getHours(), time.getMinutes(), time.getSeconds());
        } else {
            return String.format("%d:%02d", time.getMinutes(), time.getSeconds());
        }
    }

    public List<Split> getSplits() {
        return splits;
    }

    public String getPath() {
        return path;
    }

    public String getStaticMapURL() {
        return map_thumbnail;
    }
}
