package rs.core;

import android.nfc.Tag;

interface CoreInterface {
    String nfcWriteMap();
    void fireNfc(in Tag tag);
    void nfcWriteDone(String id, String error);
}
