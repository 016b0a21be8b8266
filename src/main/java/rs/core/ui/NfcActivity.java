/*
 * Receives NFC tags and either hands each tag to a bound core service or writes data onto it. It
 * binds the core service on creation and, while resumed, captures tag-discovered and
 * tech-discovered intents, which arrive through onNewIntent into CoreConnector.onIntent. A write
 * map, parsed from XML passed in the launch intent or fetched from the service, lists sectors,
 * blocks, a key and an optional expected tag ID. With a map the tag is written as MIFARE Classic
 * or NfcV and the outcome reported to the service; without one the tag is forwarded. The activity
 * finishes after a forward or a write attempt.
 */
package rs.core.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.Utils;
import rs.core.api.RSCoreLog;

public class NfcActivity extends Activity {
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    private CoreConnector CORE_CONNECTION = new CoreConnector();
    public static final String WRITE_MAP = "WMap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes each dispatched tag reach this instance through onNewIntent instead of
        // starting a new activity.
        Intent writeIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(this, 0, writeIntent, 0);
        // The connection's onServiceConnected replays the current intent, so a tag that arrived
        // before binding finished is still handled.
        bindService(Utils.CORE_SERVICE_INTENT, CORE_CONNECTION, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter[] writeTagFilters;
        IntentFilter discovery = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        discovery.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        writeTagFilters = new IntentFilter[]{discovery};
        // Foreground dispatch is enabled on every resume; with a null tech list these filters
        // accept tags announced as either tag-discovered or tech-discovered.
        mAdapter.enableForegroundDispatch(this, mPendingIntent, writeTagFilters, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(CORE_CONNECTION);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required because onIntent reads getIntent(); without it the launch intent
        // would be processed again instead of the tag.
        setIntent(intent);
        CORE_CONNECTION.onIntent();
    }


    /**
     * Holds the service handle and the parsed write map; both stay null until the service connects
     * or a map is supplied, and the map survives ignored tags because the activity stays open
     * until a write or a forward.
     */
    private class CoreConnector implements ServiceConnection {
        private CoreInterface _core;
        private WriteMap _map;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _core = CoreInterface.Stub.asInterface(service);
            onIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        /**
         * Parsed form of the write XML: DATA maps sector number to block number to bytes, KEY is
         * the authentication key (the MIFARE default unless a key element is given) and ID is the
         * expected tag UID in upper-case hex, or null to accept any tag.
         */
        private class WriteMap {
            SparseArray<SparseArray<byte[]>> DATA = new SparseArray<>();
            byte[] KEY = MifareClassic.KEY_DEFAULT;
            String ID;

            public WriteMap(String data) {
                try {
                    // Block number from the last block start tag, used when its text arrives.
                    int id = -1;
                    XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = fact.newPullParser();
                    parser.setInput(new ByteArrayInputStream(data.getBytes()), "utf-8");
                    SparseArray<byte[]> currentSector = null;
                    int event = XmlPullParser.START_DOCUMENT;
                    // 0 means ignore text, 1 means the next text is block data for id, 2 means it
                    // is the key.
                    int waitData = 0;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if ("tag".equals(parser.getName())) {
                                    ID = parser.getAttributeValue(null, "id");
                                    if (ID != null)
                                        ID = ID.toUpperCase();
                                } else if ("sector".equals(parser.getName())) {
                                    int sid = Integer.parseInt(parser.getAttributeValue(null, "id"));
                                    SparseArray<byte[]> sector = DATA.get(sid);
                                    if (sector == null) {
                                        sector = new SparseArray<>();
                                        DATA.put(sid, sector);
                                    }
                                    currentSector = sector;
                                } else if ("key".equals(parser.getName())) {
                                    waitData = 2;
                                } else if ("block".equals(parser.getName())) {
                                    waitData = 1;
                                    id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Text is a comma-separated list of decimal or 0x-prefixed hex
                                // numbers, each kept to its low 8 bits; e.g. "0x1F,300" gives 0x1F
                                // and 300 & 0xFF = 0x2C.
                                if (waitData != 0) {
                                    // try parse
                                    String[] split = parser.getText().split(",");
                                    byte[] values = new byte[split.length];
                                    for (int i = 0; i < split.length; i++) {
                                        String s = split[i];
                                        int radix = 10;
                                        if (s.startsWith("0x")) {
                                            radix = 16;
                                            s = s.substring(2);
                                        }
                                        int sym = Integer.parseInt(s, radix);
                                        values[i] = (byte) (sym & 0xFF);
                                    }
                                    // A repeated block id within one sector overwrites the earlier
                                    // bytes.
                                    if (waitData == 1) {
                                        currentSector.put(id, values);
                                    } else {
                                        KEY = values;
                                    }
                                }
                                // Reset on every text event so only the text directly after a key
                                // or block tag is used.
                                waitData = 0;
                                break;
                        }
                        event = parser.next();
                    }
                } catch (Exception e) {
                    Log.d("RSCore", "Parse error", e);
                }
            }
        }

        /**
         * Walks the tag's technology list and writes with the first supported one, returning null
         * on success or the exception describing the failure; a tag with neither technology yields
         * a not-supported exception.
         */
        private Exception writeTag(Tag tag, WriteMap write) {
            String techs[] = tag.getTechList();
            for (String s : techs) {
                if (MifareClassic.class.getName().equals(s)) {
                    MifareClassic tech = MifareClassic.get(tag);
                    try {
                        tech.connect();
                        for (int idx = 0; idx < write.DATA.size(); idx++) {
                            int sector = write.DATA.keyAt(idx);
                            // Only sectors 0–15, and blocks 0–3 within them, are written; other
                            // entries are skipped without error.
                            if (sector >= 16) continue;
                            SparseArray<byte[]> secData = write.DATA.valueAt(idx);
                            RSCoreLog.i("Writing sector " + sector + " blocks " + secData.size());
                            // Authentication uses key A with the key from the activity's current
                            // map; a failure on any sector stops the remaining writes and returns
                            // an error naming that sector.
                            if (tech.authenticateSectorWithKeyA(sector, _map.KEY)) {
                                RSCoreLog.i("Authed with key " + Utils.dump(_map.KEY));
                                for (int bix = 0; bix < secData.size(); bix++) {
                                    int block = secData.keyAt(bix);
                                    RSCoreLog.i("Writing block " + block);
                                    if (block >= 4)
                                        continue;
                                    byte[] data = secData.valueAt(bix);
                                    // Converts to an absolute block, e.g. sector 3 block 2 becomes
                                    // 3*4+2 = 14.
                                    block = (sector * 4) + block;
                                    byte[] write_data = data;
                                    // Shorter data is merged into the block's current content: the
                                    // block is read, its leading bytes are replaced and all 16
                                    // bytes are written back, so unspecified bytes keep their
                                    // values.
                                    if (data.length < MifareClassic.BLOCK_SIZE) {
                                        RSCoreLog.i("Verifing  block " + block);
                                        write_data = tech.readBlock(block);
                                        if (write_data == null) {
                                            write_data = new byte[MifareClassic.BLOCK_SIZE];
                                        }
                                        for (int i = 0; i < data.length; i++) {
                                            write_data[i] = data[i];
                                        }
                                    }
                                    tech.writeBlock(block, write_data);
                                }
                            } else {
                                return new Exception("Ошибка авторизации сектора " + sector);
                            }
                        }
                        tech.close();
                    } catch (Exception ex) {
                        RSCoreLog.e("Tag write error", ex);
                        return ex;
                    }
                    return null;
                } else if (NfcV.class.getName().equals(s)) {
                    try {
                        NfcV nfcvTag = NfcV.get(tag);
                        byte[] uid = tag.getId();

                        // command frame: flags, command code, 8-byte UID, block number, 4 data bytes
                        byte[] commandFrame = new byte[15];
                        commandFrame[0] = 0x20;
                        commandFrame[1] = 0x21;
                        commandFrame[2] = 0x00;
                        commandFrame[3] = 0x00;
                        commandFrame[4] = 0x00;
                        commandFrame[5] = 0x00;
                        commandFrame[6] = 0x00;
                        commandFrame[7] = 0x00;
                        commandFrame[8] = 0x00;
                        commandFrame[9] = 0x00;
                        commandFrame[10] = 0x00;
                        commandFrame[11] = 0x00;
                        commandFrame[12] = 0x00;
                        commandFrame[13] = 0x00;
                        commandFrame[14] = 0x00;

                        // The UID fills bytes 2–9, leaving byte 10 for the block number and bytes
                        // 11–14 for data.
                        System.arraycopy(uid, 0, commandFrame, 2, 8);               // copy uid into array.

                        //send the command with error checking
                        nfcvTag.connect();
                        // For NfcV each sector entry is treated as one 4-byte block: its block 0
                        // bytes go to the block numbered by the sector key, and an entry without
                        // block 0 is rejected.
                        for (int idx = 0; idx < write.DATA.size(); idx++) {
                            int sector = write.DATA.keyAt(idx);
                            byte[] data = write.DATA.get(sector).get(0);
                            if (data == null) {
                                return new Exception("Размер сектора 1 блок");
                            }
                            commandFrame[10] = (byte) (sector & 0xFF);
                            // Data shorter than four bytes is padded with zeros and longer data is
                            // cut to four; e.g. {0x01,0x02} sends 01 02 00 00.
                            for (int i = 0; i < 4; i++) {
                                if (data.length <= i) {
                                    commandFrame[11 + i] = 0;
                                } else {
                                    commandFrame[11 + i] = data[i];
                                }
                            }
                            byte[] result = nfcvTag.transceive(commandFrame);  // result will contain header byte and actual data.

                            // A nonzero status stops the remaining blocks; blocks sent before it
                            // stay written.
                            if (result[0] != 0x00) {                 // response code, 0 == ok
                                return new Exception("Ошибка записи. Код " + result[0]);      // card didn't like the request
                            }
                        }
                        nfcvTag.close();
                    } catch (Exception ex) {
                        RSCoreLog.e("NfcV write error", ex);
                        return ex;
                    }
                    return null;
                }
            }
            return new Exception(getString(R.string.card_not_supported));
        }

        /**
         * Central dispatch for both launch and tag intents, called from onNewIntent and again once
         * the service connects.
         */
        public void onIntent() {
            if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction())
                    && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
                // A non-NFC intent can only supply the write map; it is parsed now and applied to
                // the next tag.
                if (getIntent().hasExtra(WRITE_MAP)) {
                    _map = new WriteMap(getIntent().getStringExtra(WRITE_MAP));
                }
                return;
            }
            if (_core == null) {
                // onServiceConnected handles this intent
                return;
            }
            try {
                Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // A map given in the launch intent takes precedence; the service is asked only
                // when none was supplied.
                if (_map == null) {
                    String data = _core.nfcWriteMap();
                    if (data != null) {
                        // get write map
                        _map = new WriteMap(data);
                    }
                }
                if (_map == null) {
                    _core.fireNfc(tag);
                    finish();
                    return;
                } else {
                    // The UID is rendered as upper-case hex with two digits per byte, e.g. bytes
                    // 04 A1 0F give "04A10F", matching the upper-cased ID from the XML.
                    byte[] id = tag.getId();
                    String str_id = "";
                    for (byte byt : id) {
                        str_id += String.format("%02X", byt);
                    }
                    // A different tag is ignored and the activity stays open for the next one.
                    if (_map.ID != null && !_map.ID.equals(str_id)) {
                        // not the expected tag
                        return;
                    }
                    // write tag
                    Exception ex = writeTag(tag, _map);
                    String err = ex == null ? null : ex.getLocalizedMessage();
                    // The service gets the outcome of every write attempt, with a null error on
                    // success or the exception's message on failure.
                    _core.nfcWriteDone(str_id, err);
                    if (err == null) {
                        Toast.makeText(NfcActivity.this, R.string.nfc_wrote, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            } catch (RemoteException ex) {

            }
        }

    }
}
