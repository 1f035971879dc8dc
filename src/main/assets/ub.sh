#!/system/bin/sh
# Installs the Xposed framework that InstallActivity unpacked into /tmp/xposed: its system/ tree is
# copied over /system. Run as root through the root shell (sh /tmp/ub.sh).
mount -o remount,rw /system
cp -R /tmp/xposed/system/. /system/
[ -f /system/framework/XposedBridge.jar ] && chmod 0644 /system/framework/XposedBridge.jar
[ -f /system/xposed.prop ] && chmod 0644 /system/xposed.prop
for f in /system/bin/app_process*; do chmod 0755 "$f"; done
mount -o remount,ro /system
echo "xposed installed"
