/*
 * Checks that Analytics sends top button counts only while the user survey consent is given. A
 * first sendIfDue sends a screen view and one event carrying the count. A second sendIfDue
 * straight after sends nothing.
 */
package jp.calvanor.photolibrary.controller.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.calvanor.photolibrary.controller.settings.AppUserSurveyInfo;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countsOnlyWithConsentAndSendsOnceADay() {
        Analytics analytics = Analytics.getInstance();
        analytics.initialize(context);
        // The same list reference grows as hits go out, so it is read again after each send.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(context).sentHits;
        AppUserSurveyInfo survey = new AppUserSurveyInfo();

        survey.setUserSurveyAgreement(context, false);
        analytics.recordCount(Analytics.TopButtonKeys.ALBUM);
        analytics.sendIfDue();
        // Without consent nothing is sent.
        assertEquals(0, hits.size());

        survey.setUserSurveyAgreement(context, true);
        analytics.recordCount(Analytics.TopButtonKeys.ALBUM);
        analytics.recordCount(Analytics.TopButtonKeys.ALBUM);
        analytics.sendIfDue();
        // Two hits: a screen view, then one event for the album button.
        assertEquals(2, hits.size());
        assertEquals("screenview", hits.get(0).get("hitType"));
        assertEquals("Album", hits.get(1).get("action"));
        // The count is 2, not 3, because the press recorded before consent was not kept.
        assertEquals("2", hits.get(1).get("value"));

        analytics.recordCount(Analytics.TopButtonKeys.ALBUM);
        analytics.sendIfDue();
        // The third press is recorded, but a send this soon after the last adds no hit.
        assertEquals(2, hits.size());
    }
}
