/* Stand-in for the Xposed framework's zygote entry interface (de.robv.android.xposed:api is not served). */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    class StartupParam {
        public String modulePath;
        public boolean startsSystemServer;
    }
}
