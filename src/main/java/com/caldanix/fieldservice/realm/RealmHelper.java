/*
 * Gives access to the default Realm. It configures the database file with the migration and a
 * monthly compaction, opens instances, and runs writes inside transactions. getRealmInstance
 * initialises Realm and retries when the first open fails. Both write overloads join a transaction
 * the thread already has open instead of starting one. On failure they log the error, report it to
 * Crashlytics, show a toast and throw a RuntimeException.
 */
package com.caldanix.fieldservice.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ToastHelper;
import com.caldanix.fieldservice.utils.LogToSD;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;

import java.util.Date;

public class RealmHelper
{
    public static Realm getRealmInstance(Context context)
    {
        try
        {
            // getDefaultInstance throws IllegalStateException when Realm has not been initialised.
            // Each failure path initialises Realm and retries once. The caller must close the
            // returned instance.
            return Realm.getDefaultInstance();
        } catch (IllegalStateException ex)
        {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
            initRealm(context);
            return Realm.getDefaultInstance();
        }
        catch (RealmError e)
        {
            // A RealmError is also shown to the user as a toast before the retry.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            initRealm(context);
            return Realm.getDefaultInstance();
        }
    }

    public static void initRealm(Context context) {
        Realm.init(context);
        Realm.setDefaultConfiguration(getLocalConfig(context));
    }
    /**
     * Opens its own instance for the deleteAll call while write opens another on the same default
     * configuration. Both are closed when done.
     */
    public static void clearAll(){
        final Realm realm = Realm.getDefaultInstance();
        try {
            write(new Writer() {
                @Override
                public void write() {
                    realm.deleteAll();
                }
            });
        } finally {
            realm.close();
        }
    }

    public interface Writer {
        public void write();
    }
    /**
     * If the thread is already in a transaction, this method neither begins, commits nor cancels,
     * and leaves that to the outer caller. Otherwise it wraps writer.write() in a transaction of
     * its own.
     */
    public static boolean write(Writer writer) {
        Realm localRealm = Realm.getDefaultInstance();
        // Realm instances of one configuration on a thread share transaction state, so this
        // reports whether the caller's instance has a transaction open.
        boolean inTransaction = localRealm.isInTransaction();
        try {

            if (!inTransaction) localRealm.beginTransaction();
            writer.write();
            if (!inTransaction) localRealm.commitTransaction();
        } catch (Exception e) {
            if (!inTransaction) localRealm.cancelTransaction();
            Log.e("Write error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            LogToSD.write("Write error", e.getMessage());
            try{
                FirebaseCrashlytics.getInstance().setCustomKey("Message", e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }catch (Exception ex){
                // Reporting is best effort
            }
            try{
                ToastHelper.showToast(e.getMessage());
            }
            catch (Exception ex){
                // Showing the toast is best effort
            }
            // Callers get a RuntimeException with no message; the details go only to the logs,
            // Crashlytics and the toast.
            throw new RuntimeException();
        } finally {
            // Closing here balances the getDefaultInstance call on every path.
            localRealm.close();
        }
        // Failures throw, so this method never returns false.
        return true;
    }

    /**
     * With transaction false, writer.write() runs directly with no instance and no transaction
     * handling. The caller must already be inside a transaction for any writes.
     */
    public static boolean write(Writer writer, boolean transaction)
    {
        if (transaction)
        {
            Realm localRealm = Realm.getDefaultInstance();
            boolean inTransaction = localRealm.isInTransaction();
            try {

                if (!inTransaction) localRealm.beginTransaction();
                    writer.write();
                if (!inTransaction) localRealm.commitTransaction();

            } catch (Exception e)
            {

                if (!inTransaction) localRealm.cancelTransaction();

                e.printStackTrace();
                LogToSD.write("Write error", e.getMessage());
                try{
                    FirebaseCrashlytics.getInstance().setCustomKey("Message", e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }catch (Exception ex){
                    // Reporting is best effort
                }
                try{
                    ToastHelper.showToast(e.getMessage());
                }
                catch (Exception ex){
                    // Showing the toast is best effort
                }
                throw new RuntimeException();
            }
            finally {
                localRealm.close();
            }
        }

        else writer.write();

        return true;
    }

    public static RealmConfiguration getLocalConfig(Context context)
    {
        // Schema version 11 is the version MyRealmMigration upgrades to.
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                .name("ministryassistant.realm")
                .schemaVersion(11)
                .migration(new MyRealmMigration());
        // Compact once a month
        SharedPreferences pref = context.getSharedPreferences("Compact", Context.MODE_PRIVATE);
        long lastUpdateCheck = pref.getLong("CompactDate", 0);
        Date now = new Date();
        // dif is in seconds, and the limit 60*60*24*30 = 2,592,000 s is 30 days. On first launch
        // the stored value is 0, so dif is very large and compaction is requested.
        long dif = (now.getTime() - lastUpdateCheck) / 1000;
        if (dif > 60*60*24*30)
        {
            // commit writes the new date synchronously, so the next launch sees it.
            pref.edit().putLong("CompactDate", new Date().getTime()).commit();
            builder.compactOnLaunch();
        }

        return builder.build();
    }
}
