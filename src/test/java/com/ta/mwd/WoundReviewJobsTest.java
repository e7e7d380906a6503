package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.ta.mwd.activity.AnalysisActivity;
import com.ta.mwd.activity.NoteAddActivity;
import com.ta.mwd.activity.NoteListActivity;
import com.ta.mwd.activity.WoundGalleryActivity;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.logic.AnalysisFragmentPagerAdapter;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundAnalysisMeasurement;
import com.ta.mwd.model.WoundEvaluation;
import com.ta.mwd.model.WoundMeasurement;
import com.ta.mwd.stub.server.StandInServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A wound's gallery, analysis and notes, reached from its row on the wound list
 * (seed patient Becker: wound 1 with evaluations 1 and 2 and two notes, wound 2 with evaluation 3).
 */
@RunWith(RobolectricTestRunner.class)
public class WoundReviewJobsTest extends AppTestSupport {

    /**
     * One day in milliseconds, used to step back from the seeding time.
     */
    private static final long DAY = 86_400_000L;
    private static final String USER = "jsmith", PASSWORD = "Wound#123";
    /**
     * Becker's position in the patient list, as passed to openWoundList.
     */
    private static final int BECKER = 1;

    /** When the server's data were seeded: between these two times. */
    private long seededFrom, seededTo;

    @Test
    public void galleryOpensOnNewestEvaluationAndPages() throws Exception {
        // The gallery titles are checked against the seeding window, so the server is restarted
        // here to set seededFrom and seededTo.
        restartServer();
        WoundListActivity wounds = openWoundList(USER, PASSWORD, BECKER);

        row(wounds, 0).findViewById(R.id.wound_list_thumbnail).performClick();
        WoundGalleryActivity gallery = follow(WoundGalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.pager);
        waitFor("the gallery", () -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        // Page titles are the evaluation times, 14 and 7 days before seeding, oldest first.
        assertTitle(pager, 0, 14);
        assertTitle(pager, 1, 7);
        assertEquals("opens on the newest evaluation", 1, pager.getCurrentItem());
        waitFor("the newest image", () -> shows(pager, "wound1_eval2.png"));
        // Only the current page's image is fetched, so the first page shows nothing until the
        // pager turns to it.
        assertFalse("the other page's image is not fetched yet", shows(pager, "wound1_eval1.png"));

        click(gallery, R.id.goto_first2);
        assertEquals(0, pager.getCurrentItem());
        waitFor("the first image", () -> shows(pager, "wound1_eval1.png"));
        click(gallery, R.id.goto_prior);
        // goto_prior on the first page and goto_next on the last page leave the page unchanged.
        assertEquals(0, pager.getCurrentItem());
        click(gallery, R.id.goto_next);
        assertEquals(1, pager.getCurrentItem());
        click(gallery, R.id.goto_next);
        assertEquals(1, pager.getCurrentItem());
        click(gallery, R.id.goto_prior);
        // goto_prior then goto_last2 must end on the last page, index 1.
        click(gallery, R.id.goto_last2);
        assertEquals(1, pager.getCurrentItem());
        offline(true);  // the page's image is not asked for: its spinner goes with the notice
        click(gallery, R.id.goto_first2);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), waitForDialog(gallery).getArguments().getString("title"));
        assertFalse(spinnerShowing());
        offline(false);

        // a wound with one evaluation: no page change happens, its image is asked for directly
        row(wounds, 1).findViewById(R.id.wound_list_thumbnail).performClick();
        WoundGalleryActivity single = follow(WoundGalleryActivity.class);
        ViewPager singlePager = single.findViewById(R.id.pager);
        waitFor("the single image", () -> singlePager.getAdapter() != null && shows(singlePager, "wound2_eval1.png"));
        assertEquals(1, singlePager.getAdapter().getCount());
    }

    @Test
    public void woundWithoutEvaluationsOpensAnEmptyGallery() throws Exception {
        // The third seed patient gets a single wound 9 with an empty evaluation list; the two
        // nulls mean no seed image is replaced.
        reseed(seed -> seed.getAsJsonArray("patients").get(2).getAsJsonObject().add("wounds",  // Chen
                JsonParser.parseString("[{\"woundId\": 9, \"sitex\": 0.5, \"sitey\": 0.5, \"modelId\": 1, \"evaluations\": []}]")), null, null);
        login(USER, PASSWORD);
        // opened as the wound row does, for a wound whose evaluation list the server sends empty
        Intent intent = new Intent(app(), WoundGalleryActivity.class).putExtra("woundId", 9);
        ViewPager pager = start(WoundGalleryActivity.class, intent).findViewById(R.id.pager);
        waitFor("the gallery", () -> pager.getAdapter() != null);
        // An empty evaluation list must still give the pager an adapter, with no pages.
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void analysisShowsImageMeasurementsAndComposition() throws Exception {
        WoundListActivity wounds = openWoundList(USER, PASSWORD, BECKER);
        row(wounds, 0).findViewById(R.id.wound_list_anal_button).performClick();
        AnalysisActivity analysis = follow(AnalysisActivity.class);
        ViewPager pager = analysis.findViewById(R.id.analysis_viewpager);
        waitFor("the analysis tabs", () -> pager.getAdapter() != null);
        // The server's own answer for wound 1, evaluation 2, gives the current and previous
        // measurements that the screen must show.
        MWCContainer reply = ask(ModuleEnum.ANALYSIS, OpEnum.GET_ANALYSIS_FOR_WOUND, wound(1, 2));
        WoundEvaluation eval = reply.getWound().getWoundEvaluation();
        WoundAnalysisMeasurement now = eval.getWoundAnalysis().getMeasurements(), before = eval.getPrevWoundAnalysis().getMeasurements();
        // The dialog is checked right away, without waiting for one; null means analysis data were
        // found.
        assertNull("no NO_ANALYSIS_DATA", dialog(analysis));
        offline(true);  // a reload sends nothing: its spinner goes with the notice
        shadowOf(analysis).clickMenuItem(R.id.action_analysis_reload);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), waitForDialog(analysis).getArguments().getString("title"));
        assertFalse(spinnerShowing());
        offline(false);
        TabLayout tabs = analysis.findViewById(R.id.analysis_sliding_tabs);
        assertEquals(List.of("Image", "Measurements", "Composition"), tabTexts(tabs));

        View image = page(analysis, AnalysisFragmentPagerAdapter.ImageFragment.class);
        // An empty no-data text means the image tab has an analysis to show.
        assertEquals("", text(image, R.id.no_data_text));
        Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.analysis_image)).getDrawable()).getBitmap();
        // The shown bitmap must equal, pixel for pixel, the gallery image that the server sent as
        // Base64.
        assertTrue(decode(eval.getGalleryImageBase64()).sameAs(shown));

        View m = page(analysis, AnalysisFragmentPagerAdapter.MeasurementsFragment.class);
        assertEquals(View.VISIBLE, m.findViewById(R.id.analysis_measurements_table).getVisibility());
        // setting measurement_strategy is "compass": length and width are its major and minor axes
        assertRow(m, new int[] {R.id.m_r2c2, R.id.m_r2c3, R.id.m_r2c4}, now.getCompass().getMajorAxisLength(), before.getCompass().getMajorAxisLength());
        // Rows 3 to 6 follow the same pattern: width, total area, depth and perimeter, each with
        // its value, change and per-cent change.
        assertRow(m, new int[] {R.id.m_r3c2, R.id.m_r3c3, R.id.m_r3c4}, now.getCompass().getMinorAxisLength(), before.getCompass().getMinorAxisLength());
        assertRow(m, new int[] {R.id.m_r4c2, R.id.m_r4c3, R.id.m_r4c4}, now.getTotalArea(), before.getTotalArea());
        assertRow(m, new int[] {R.id.m_r5c2, R.id.m_r5c3, R.id.m_r5c4}, eval.getWoundAnalysis().getDepth(), eval.getPrevWoundAnalysis().getDepth());
        assertRow(m, new int[] {R.id.m_r6c2, R.id.m_r6c3, R.id.m_r6c4}, now.getPerimeterLength(), before.getPerimeterLength());
        // the seed's numbers: area 9.30 against 15.10, depth 0.6 against 0.8 (not -38.00 and -30.00)
        assertEquals("-38.41", text(m, R.id.m_r4c4));
        // Depth changes by 0.60 - 0.80 = -0.20, and -0.20 × 100 / 0.80 gives -25.00 through
        // percent.
        assertEquals("-25.00", text(m, R.id.m_r5c4));
        // A shrinking total area is coloured green, whereas a shrinking red area is coloured red
        // further on.
        assertEquals(Color.parseColor("#229954"), ((TextView) m.findViewById(R.id.m_r4c4)).getCurrentTextColor());

        tabs.getTabAt(2).select();
        waitFor("the composition tab", () -> page(analysis, AnalysisFragmentPagerAdapter.CompositionFragment.class) != null);
        View c = page(analysis, AnalysisFragmentPagerAdapter.CompositionFragment.class);
        // Tissue rows come in the order black, red, yellow, other.
        BigDecimal[] areas = {now.getBlackArea(), now.getRedArea(), now.getYellowArea(), now.getOtherArea()};
        BigDecimal[] prior = {before.getBlackArea(), before.getRedArea(), before.getYellowArea(), before.getOtherArea()};
        int[][] cells = {{R.id.c_r2c2, R.id.c_r2c3, R.id.c_r2c4}, {R.id.c_r3c2, R.id.c_r3c3, R.id.c_r3c4},
                {R.id.c_r4c2, R.id.c_r4c3, R.id.c_r4c4}, {R.id.c_r5c2, R.id.c_r5c3, R.id.c_r5c4}};
        // For example, black 0.16 of a total of 9.30 gives 0.16 × 100 / 9.30 = 1.7204, shown as
        // 1.72.
        for (int i = 0; i < 4; i++) {
            assertEquals(two(areas[i]), text(c, cells[i][0]));
            // A tissue that had no area at the prior evaluation shows "--" instead of a change.
            assertEquals(prior[i].signum() == 0 ? "--" : signed(areas[i].subtract(prior[i])), text(c, cells[i][1]));
            assertEquals(percent(areas[i], now.getTotalArea()).toPlainString(), text(c, cells[i][2]));
        }
        assertEquals(two(now.getTotalArea()), text(c, R.id.c_r6c2));
        // the seed's numbers: black 0.16, red 7.84 and yellow 1.30 of 9.30 (not 2.00, 84.00 and 14.00)
        assertEquals(List.of("1.72", "84.30", "13.98"), List.of(text(c, R.id.c_r2c4), text(c, R.id.c_r3c4), text(c, R.id.c_r4c4)));
        // a smaller red area is the worse news: red
        assertEquals(Color.RED, ((TextView) c.findViewById(R.id.c_r3c3)).getCurrentTextColor());

        FrameLayout chartLayout = c.findViewById(R.id.pie_chart_layout);
        assertEquals(1, chartLayout.getChildCount());
        // The chart view keeps its data and renderer in private fields, read here by reflection.
        CategorySeries series = (CategorySeries) field(chartLayout.getChildAt(0), "dataset");
        DefaultRenderer renderer = (DefaultRenderer) field(chartLayout.getChildAt(0), "renderer");
        assertEquals("% Composition", renderer.getChartTitle());
        assertEquals("no slice for the empty 'other' tissue", 3, series.getItemCount());
        int[] colours = {Color.BLACK, Color.RED, Color.YELLOW};
        for (int i = 0; i < 3; i++) {
            // Each slice's value is the tissue's per-cent share, and its colour follows the
            // tissue.
            assertEquals(percent(areas[i], now.getTotalArea()).doubleValue(), series.getValue(i), 1e-9);
            assertEquals(colours[i], renderer.getSeriesRendererAt(i).getColor());
        }

        // the same depth, and the same black and yellow areas, at both evaluations: changes of zero, uncoloured
        BufferedImage first = javax.imageio.ImageIO.read(Paths.get("stubs/server/images/wound1_eval2.png").toFile());
        // The copy of evaluation 2's image, with a 20×20 red square painted in, becomes evaluation
        // 1's image.
        java.awt.Graphics2D g = first.createGraphics();
        g.setColor(new java.awt.Color(200, 30, 30));   // more red at the first evaluation
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        // Evaluation 2's depth is set to 0.8 to match evaluation 1, so the depth and the black and
        // yellow areas are equal at both evaluations and only red and the total area differ.
        reseed(seed -> seed.getAsJsonArray("patients").get(0).getAsJsonObject().getAsJsonArray("wounds").get(0).getAsJsonObject()
                .getAsJsonArray("evaluations").get(1).getAsJsonObject().addProperty("depth", 0.8), "wound1_eval1.png", first);
        row(openWoundList(USER, PASSWORD, BECKER), 0).findViewById(R.id.wound_list_anal_button).performClick();
        AnalysisActivity same = follow(AnalysisActivity.class);
        waitFor("the analysis", () -> page(same, AnalysisFragmentPagerAdapter.MeasurementsFragment.class) != null);
        m = page(same, AnalysisFragmentPagerAdapter.MeasurementsFragment.class);
        // A zero change shows 0.00 in both change cells, in the same colour as the value cell, so
        // it is not coloured as better or worse.
        assertEquals(List.of("0.00", "0.00"), List.of(text(m, R.id.m_r5c3), text(m, R.id.m_r5c4)));
        assertEquals(((TextView) m.findViewById(R.id.m_r5c2)).getCurrentTextColor(), ((TextView) m.findViewById(R.id.m_r5c3)).getCurrentTextColor());
        assertTrue(text(m, R.id.m_r4c3), text(m, R.id.m_r4c3).startsWith("-"));   // the area row keeps its change
        ((TabLayout) same.findViewById(R.id.analysis_sliding_tabs)).getTabAt(2).select();
        waitFor("the composition tab", () -> page(same, AnalysisFragmentPagerAdapter.CompositionFragment.class) != null);
        c = page(same, AnalysisFragmentPagerAdapter.CompositionFragment.class);
        // Black and yellow show a zero change; other stays "--" because its prior area is zero.
        assertEquals(List.of("0.00", "0.00", "--"), List.of(text(c, R.id.c_r2c3), text(c, R.id.c_r4c3), text(c, R.id.c_r5c3)));
        assertEquals(((TextView) c.findViewById(R.id.c_r2c2)).getCurrentTextColor(), ((TextView) c.findViewById(R.id.c_r2c3)).getCurrentTextColor());
        assertTrue(text(c, R.id.c_r3c3), text(c, R.id.c_r3c3).startsWith("-"));   // less red now
    }

    @Test
    public void measurementStrategySettingChoosesLengthAndWidth() throws Exception {
        // Each strategy gets a freshly seeded server and a new login, so the setting is read anew.
        for (String strategy : new String[] {"ellipse", "maxLength"}) {
            reseed(seed -> seed.getAsJsonObject("settings").addProperty("measurement_strategy", strategy), null, null);
            // Alvarez's only wound has no prior analysis, so every change cell shows "--".
            WoundListActivity wounds = openWoundList(USER, PASSWORD, 0);  // Alvarez: wound 3, evaluation 4, no prior
            row(wounds, 0).findViewById(R.id.wound_list_anal_button).performClick();
            AnalysisActivity analysis = follow(AnalysisActivity.class);
            waitFor("the analysis", () -> page(analysis, AnalysisFragmentPagerAdapter.MeasurementsFragment.class) != null);
            View m = page(analysis, AnalysisFragmentPagerAdapter.MeasurementsFragment.class);
            WoundAnalysisMeasurement now = ask(ModuleEnum.ANALYSIS, OpEnum.GET_ANALYSIS_FOR_WOUND, wound(3, 4))
                    .getWound().getWoundEvaluation().getWoundAnalysis().getMeasurements();
            // Length and width come from the measurement matching the strategy, ellipse or
            // maxLength.
            WoundMeasurement chosen = strategy.equals("ellipse") ? now.getEllipse() : now.getMaxLength();
            assertEquals(strategy, two(chosen.getMajorAxisLength()), text(m, R.id.m_r2c2));
            assertEquals(strategy, two(chosen.getMinorAxisLength()), text(m, R.id.m_r3c2));
            assertEquals("no prior analysis", "--", text(m, R.id.m_r2c3));
            assertEquals("no prior analysis", "--", text(m, R.id.m_r2c4));
        }
    }

    @Test
    public void photoWithoutDotOrWoundShowsPendingAndNoAnalysisData() throws Exception {
        // A plain skin-coloured image with no dot and no wound in it.
        BufferedImage skin = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 300; x++) skin.setRGB(x, y, 0xE6BEA0);
        // The seed data stay as they are; only wound 2's image is replaced.
        reseed(seed -> { }, "wound2_eval1.png", skin);
        WoundListActivity wounds = openWoundList(USER, PASSWORD, BECKER);
        row(wounds, 1).findViewById(R.id.wound_list_anal_button).performClick();
        AnalysisActivity analysis = follow(AnalysisActivity.class);
        OkCancelDialogFragment none = waitForDialog(analysis);
        assertEquals(OkCancelEnum.NO_ANALYSIS_DATA.name(), none.getArguments().getString("title"));

        // The image tab shows "Analysis Pending" in place of an image.
        assertEquals("Analysis Pending", text(page(analysis, AnalysisFragmentPagerAdapter.ImageFragment.class), R.id.no_data_text));
        View m = page(analysis, AnalysisFragmentPagerAdapter.MeasurementsFragment.class);
        // The table is hidden, and the flag text tells why.
        assertEquals(View.GONE, m.findViewById(R.id.analysis_measurements_table).getVisibility());
        TextView flag = m.findViewById(R.id.nono);
        assertEquals("Analysis completed with NO WOUND found.", flag.getText().toString());
        Spanned spanned = (Spanned) flag.getText();
        // The first colour span must cover exactly the words NO WOUND.
        ForegroundColorSpan red = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals("the red words", "NO WOUND",
                spanned.subSequence(spanned.getSpanStart(red), spanned.getSpanEnd(red)).toString());
    }

    @Test
    public void notesListAndAddOneBackToWounds() throws Exception {
        // The note dates are checked with daysAgo, which needs the seeding window that this
        // restart records.
        restartServer();
        WoundListActivity wounds = openWoundList(USER, PASSWORD, BECKER);
        row(wounds, 0).findViewById(R.id.wound_list_note_button).performClick();
        NoteListActivity notes = follow(NoteListActivity.class);
        assertEquals("Harold Becker, 1941-05-12", text(notes, R.id.note_list_selected_patient));
        ListView list = notes.findViewById(R.id.note_list_view);
        waitFor("the notes", () -> list.getAdapter() != null);
        assertEquals(List.of("RN Jane Smith", "Dr. Michael Lee"), column(list, R.id.note_user_name));
        assertEquals(List.of("Offloading boot fitted.", "Continue silicone foam; review in one week."), column(list, R.id.note));
        List<String> dates = column(list, R.id.note_date);
        // Seed notes were written 14 and 7 days before seeding, shown as dates in the device's
        // zone; either edge of the window is accepted.
        assertTrue(dates.toString(), daysAgo(14, "yyyy-MM-dd", TimeZone.getDefault()).contains(dates.get(0)));
        assertTrue(dates.toString(), daysAgo(7, "yyyy-MM-dd", TimeZone.getDefault()).contains(dates.get(1)));
        offline(true);  // a reload sends nothing: its spinner goes with the notice
        shadowOf(notes).clickMenuItem(R.id.action_note_list_reload);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), waitForDialog(notes).getArguments().getString("title"));
        assertFalse(spinnerShowing());
        offline(false);

        shadowOf(notes).clickMenuItem(R.id.action_note_add);
        NoteAddActivity add = follow(NoteAddActivity.class);
        assertEquals("Harold Becker, 1941-05-12", text(add, R.id.note_add_selected_patient));
        type(add, R.id.note_add_note, "Wound bed cleaner today.");
        // The submit time fixes the day that the new note must show.
        long sent = System.currentTimeMillis();
        click(add, R.id.note_add_submit);
        OkCancelDialogFragment done = waitForDialog(add);
        assertEquals(OkCancelEnum.AFTER_NOTE_ADD.name(), done.getArguments().getString("title"));
        assertEquals("Note added successfully.", done.getArguments().getString("message"));
        ((AlertDialog) done.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the confirmation returns to the wound list, which is awaited before its rows are
        // read.
        WoundListActivity back = waitAndFollow(WoundListActivity.class);
        ListView backList = back.findViewById(R.id.wound_list_view);
        waitFor("the wound list", () -> backList.getAdapter() != null);

        row(back, 0).findViewById(R.id.wound_list_note_button).performClick();
        NoteListActivity again = follow(NoteListActivity.class);
        ListView againList = again.findViewById(R.id.note_list_view);
        waitFor("the notes", () -> againList.getAdapter() != null);
        // The new note follows the two seeded notes, at position 2.
        assertEquals("Wound bed cleaner today.", column(againList, R.id.note).get(2));
        assertEquals("the session user wrote it", "RN Jane Smith", column(againList, R.id.note_user_name).get(2));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(sent), column(againList, R.id.note_date).get(2));
    }

    @Test
    public void noNotesAndEmptyNoteAreReported() throws Exception {
        WoundListActivity wounds = openWoundList(USER, PASSWORD, BECKER);
        row(wounds, 1).findViewById(R.id.wound_list_note_button).performClick();   // wound 2 has no notes
        NoteListActivity notes = follow(NoteListActivity.class);
        OkCancelDialogFragment none = waitForDialog(notes);
        assertEquals(OkCancelEnum.NO_NOTES.name(), none.getArguments().getString("title"));
        // With no notes, the list gets no adapter at all.
        assertNull(((ListView) notes.findViewById(R.id.note_list_view)).getAdapter());

        shadowOf(notes).clickMenuItem(R.id.action_note_add);
        NoteAddActivity add = follow(NoteAddActivity.class);
        click(add, R.id.note_add_submit);
        // The missing-text dialog is looked for at once, without waiting, so it must appear as
        // soon as Submit is pressed.
        OkCancelDialogFragment missing = dialog(add);
        assertNotNull(missing);
        assertEquals(OkCancelEnum.MISSING_NOTE_ADD_INFO.name(), missing.getArguments().getString("title"));
        // Asking the server directly confirms that wound 2 still has no notes.
        assertTrue("nothing was sent", ask(ModuleEnum.NOTE, OpEnum.GET_ALL_NOTES_FOR_WOUND, wound(2, null)).getWound().getNoteList().isEmpty());
    }

    // ---- helpers ----

    /** Restarts the stand-in server on its seed, noting when the data were seeded. */
    private void restartServer() throws IOException {
        // The seeding happens between these two readings, so seed dates made relative to it fall
        // inside the window.
        seededFrom = System.currentTimeMillis();
        StandInServer.start();
        seededTo = System.currentTimeMillis();
    }

    /** The dates a seed record made days before seeding can show. */
    private List<String> daysAgo(int days, String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        // Two dates are returned, one from each edge of the window, so a day boundary crossed
        // during seeding still matches; with days = 7 and a window of a few milliseconds, both
        // usually give the same date.
        return List.of(f.format(seededFrom - days * DAY), f.format(seededTo - days * DAY));
    }

    private void assertTitle(ViewPager pager, int page, int days) {
        String title = pager.getAdapter().getPageTitle(page).toString();
        // Gallery titles carry a 12-hour time and are compared in the New York zone.
        assertTrue(title, daysAgo(days, "yyyy-MM-dd hh:mm a", TimeZone.getTimeZone("America/New_York")).contains(title));
    }

    /** Whether a gallery page shows the seed photo seedImage. */
    private boolean shows(ViewPager pager, String seedImage) {
        // The seed file is decoded afresh and compared pixel for pixel with each page currently
        // attached to the pager; pages not attached are not checked.
        Bitmap seed = BitmapFactory.decodeFile(Paths.get("stubs/server/images", seedImage).toString());
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView iv = pager.getChildAt(i).findViewById(R.id.imageView);
            if (iv != null && iv.getDrawable() instanceof BitmapDrawable && seed.sameAs(((BitmapDrawable) iv.getDrawable()).getBitmap())) return true;
        }
        return false;
    }

    private static Bitmap decode(String base64) {
        // Flag 0 is Base64.DEFAULT.
        byte[] bytes = Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static View row(WoundListActivity wounds, int position) {
        ListView list = wounds.findViewById(R.id.wound_list_view);
        // A fresh row view for the position, built by the adapter.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // One text per adapter position, in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> tabTexts(TabLayout tabs) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(String.valueOf(tabs.getTabAt(i).getText()));
        return out;
    }

    /** The view of the analysis tab of class cls, or null while it has none. */
    private static View page(AnalysisActivity analysis, Class<? extends Fragment> cls) {
        for (Fragment f : analysis.getSupportFragmentManager().getFragments()) {
            // A fragment whose view is not created yet is skipped, so callers wait until this is
            // non-null.
            if (cls.isInstance(f) && f.getView() != null) return f.getView();
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A measurements row's cells: value, change and per-cent change against the prior. */
    private static void assertRow(View m, int[] cells, BigDecimal now, BigDecimal before) {
        // Cell 1 is the value, cell 2 the change and cell 3 the change as a per cent of the prior
        // value.
        assertEquals(two(now), text(m, cells[0]));
        assertEquals(signed(now.subtract(before)), text(m, cells[1]));
        // percent divides by before, so a zero prior value throws ArithmeticException instead of
        // producing a cell to compare.
        assertEquals(signed(percent(now.subtract(before), before)), text(m, cells[2]));
    }

    private static String two(BigDecimal v) {
        // Two places, rounding half up: 1.005 becomes "1.01" and 38.4106 becomes "38.41".
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String signed(BigDecimal v) {
        // Only a positive value gets "+"; zero shows "0.00" and a negative value keeps its "-".
        return (v.signum() > 0 ? "+" : "") + two(v);
    }

    /** part of whole in per cent, two places. */
    private static BigDecimal percent(BigDecimal part, BigDecimal whole) {
        // The result has two places, rounded half up: 7.84 of 9.30 gives 784 / 9.30 = 84.301,
        // which becomes 84.30. whole must not be zero.
        return part.multiply(BigDecimal.valueOf(100)).divide(whole, 2, RoundingMode.HALF_UP);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Wound wound(int woundId, Integer evaluationId) {
        Wound w = new Wound();
        w.setWoundId(woundId);
        // With a null evaluation id the wound goes without an evaluation, as the note request for
        // a whole wound needs.
        if (evaluationId != null) {
            w.setWoundEvaluation(new WoundEvaluation());
            w.getWoundEvaluation().setWoundEvaluationId(evaluationId);
        }
        return w;
    }

    /** Sends a request of the logged-in session straight to the server: what the app was told. */
    private MWCContainer ask(ModuleEnum module, OpEnum op, Wound wound) throws IOException {
        // The request carries the logged-in session, so the server answers as it would answer the
        // app.
        MWCContainer req = sessionRequest(module, op);
        req.setWound(wound);
        return post("api", req);
    }
}
