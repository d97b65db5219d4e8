// Stand-in for the service interface of the stall printer (package woyou.aidlservice.jiuiv5),
// with only the calls that printUtil and SettingPrinter make.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void setAlignment(int alignment, ICallback callback);
    void printBitmap(in Bitmap bitmap, ICallback callback);
    void lineWrap(int n, ICallback callback);
    void sendRAWData(in byte[] data, ICallback callback);
}
