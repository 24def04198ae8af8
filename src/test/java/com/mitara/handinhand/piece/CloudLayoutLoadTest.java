package com.mitara.handinhand.piece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.contentprovider.ContactProvider;
import com.mitara.handinhand.device.DeviceType;
import com.mitara.handinhand.piece.model.PieceInfo;
import com.mitara.handinhand.piece.model.XmlRequest;
import com.mitara.handinhand.piece.model.XmlResult;
import com.mitara.handinhand.piece.util.PieceUtil;
import com.mitara.handinhand.piece.util.ScreenUtil;

import configserver.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The helper loads the cloud control layout of an OCEAN controlled phone through the app's piece
 * engine (HIHApp's PieceEngine: ServerEngine, XMLParseEngine, StorageEngine), as
 * AbsBaseFragmentActivity.startFromServer does, against the config server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLayoutLoadTest {
    private static final Path OCEAN_LAYOUT = Paths.get(ConfigServer.DATA_DIR, "handinhand_10_10_0.xml");

    private ConfigServer mServer;

    /**
     * Android creates the app's providers as its process starts, Robolectric on first use only.
     * The provider's database helper is a process-wide singleton that outlives each test's app, so
     * every test starts from an empty layout table.
     */
    @Before
    public void createProviders() {
        Robolectric.setupContentProvider(ContactProvider.class);
        HIHApp.getInstance().getContentResolver().delete(ContactMetaData.LAYOUT_URI, null, null);
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void servedLayoutIsParsedAndStored() throws Exception {
        XmlRequest request = oceanRequest();
        mServer = startServer(request);

        XmlResult result = (XmlResult) HIHApp.getInstance().getPieceEngine().load(request);

        assertNotNull(result);
        assertEquals("3", result.layout().getDatas().get("home").getAttr("esc"));
        assertEquals(ScreenUtil.dip2px(234), new PieceInfo(1, result).getDeviceWidth());
        waitForBackgroundSave();
        // The layout row and the white resource row, read back from ContactProvider's layout table.
        try (Cursor stored = request.query(HIHApp.getInstance().getContentResolver())) {
            assertEquals(2, stored.getCount());
        }
        assertEquals(ConfigServer.md5(Files.readAllBytes(OCEAN_LAYOUT)), PieceUtil.getLayoutMd5(request.url()));
    }

    @Test
    public void sameMd5UsesStoredCopy() throws Exception {
        XmlRequest request = oceanRequest();
        mServer = startServer(request);
        PieceEngine engine = HIHApp.getInstance().getPieceEngine();
        engine.load(request);
        waitForBackgroundSave();

        XmlResult second = (XmlResult) engine.load(request);

        assertNotNull(second.resource(1));
        assertEquals(2, mServer.descriptorFetches());
        assertEquals(1, mServer.xmlFetches());
    }

    @Test
    public void serverDownAndNothingStoredGivesNoLayout() {
        assertNull(HIHApp.getInstance().getPieceEngine().load(oceanRequest()));
    }

    /** The request startFromServer builds for a white OCEAN phone. */
    private static XmlRequest oceanRequest() {
        XmlRequest request = new XmlRequest();
        request.setDeviceType(DeviceType.OCEAN);
        request.setDeviceColor(1);
        request.setFileTag("control_summary");
        return request;
    }

    /**
     * The server files a layout per pair of models; the test files the OCEAN one under the pair
     * the request names, whatever model the platform reports for this host as the helper.
     */
    private static ConfigServer startServer(XmlRequest request) throws Exception {
        String name = Uri.parse(request.url()).getLastPathSegment().replace(".json", ".xml");
        Path data = Files.createTempDirectory("config");
        Files.copy(OCEAN_LAYOUT, data.resolve(name));
        return ConfigServer.start(ConfigServer.PORT, data);
    }

    /** The engine stores a server result on AsyncTask's serial executor: wait for the task after it. */
    private static void waitForBackgroundSave() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
