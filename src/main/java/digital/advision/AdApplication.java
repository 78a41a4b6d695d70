package digital.advision;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Sets up ACRA. Reports go to the "report" path of the API server stored under "api" in the
 * "advision" preferences; with no api stored, ACRA has no sender.
 */
public class AdApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        CoreConfigurationBuilder builder = new CoreConfigurationBuilder()
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON);
        String api = getSharedPreferences(AdService.PREFS, MODE_PRIVATE).getString("api", "");
        if (!api.isEmpty()) {
            builder.withPluginConfigurations(new HttpSenderConfigurationBuilder()
                    .withUri(Uri.parse(api).buildUpon().appendPath("report").build().toString())
                    .withHttpMethod(HttpSender.Method.POST)
                    .build());
        }
        ACRA.init(this, builder);
    }
}
