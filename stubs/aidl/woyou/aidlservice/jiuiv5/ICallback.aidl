// Stand-in for the callback interface of the stall printer's service (package
// woyou.aidlservice.jiuiv5), written from its callers in printUtil and SettingPrinter.
package woyou.aidlservice.jiuiv5;

interface ICallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
    void onRaiseException(int code, String msg);
}
