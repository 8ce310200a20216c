/*
 * Supplies the feedback SDK with request metadata: a JSON string of the stored device id, the
 * device model and the stored email setting (as "username"), a fixed tag list, and a subject line
 * built from the stored first name. getAdditionalInfo is the only method that fills deviceName,
 * and getRequestSubject reads it, so the subject names the model only after getAdditionalInfo has
 * run; before that it reads null.
 */
package mobi.dallario;

import android.content.Context;
import android.os.Build;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

import java.util.Arrays;
import java.util.List;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleFeedbackConfiguration extends BaseZendeskFeedbackConfiguration {
    String deviceId;
    String deviceName;
    Context context;

    @Override
    public String getAdditionalInfo() {
        deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
        String userName = SelectQueries.getSetting(context, Settings.EMAIL_ID);
        String model_name = Build.MODEL;
        deviceName = "" + model_name;

        // We're creating a JSON text block and will send it as additional info metadata.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", deviceId);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("username", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put threw, the object holds only the keys added before it, and that partial JSON is
        // still returned.
        return jsonObject.toString();
    }

    @Override
    public List<String> getTags() {

        List<String> tags = Arrays.asList("ask_dallario_tag", "ask_dallario_tag");
        return tags;
    }

    @Override
    public String getRequestSubject() {
        return "Ask Support ticket raised by " + SelectQueries.getSetting(context, Settings.FIRST_NAME) + "'s device " + deviceName;
    }

}
