/*
 * Runs actions of MinistryAssistantMain behind Android runtime permission checks. Each
 * WithPermissionCheck method runs the action at once when every listed permission is granted.
 * Otherwise it either asks the activity to show a rationale or requests the permissions under a
 * request code unique to that action. onRequestPermissionsResult maps those codes back to the
 * action or its denial handler, so it must receive the activity's permission results for a request
 * to finish. The nested PermissionRequest classes carry the user's answer to a rationale back into
 * a new request or into the denial path.
 */
package com.caldanix.fieldservice.activities;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MinistryAssistantMainPermissionsDispatcher
{
    /**
     * Each array is the full set an action needs; hasSelfPermissions passes only if every entry in
     * the array is granted.
     */
    private static final String[] PERMISSION_ASKFORNOTIFICATIONPERMISSIONS = {"android.permission.POST_NOTIFICATIONS"};
    private static final String[] PERMISSION_ASKFORWRITEPERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] PERMISSION_DOSYNCING = {"android.permission.GET_ACCOUNTS"};
    /**
     * Needs both entries: with accounts granted but storage denied, the check fails and both are
     * requested again under code 15.
     */
    private static final String[] PERMISSION_INITBACKUPS = {"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] PERMISSION_INITBACKUPSONLYACCOUNT = {"android.permission.GET_ACCOUNTS"};
    
    /**
     * No rationale step here; the system dialog is requested directly under code 12.
     */
    static void askForNotificationPermissionsWithPermissionCheck(MinistryAssistantMain target)
    {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORNOTIFICATIONPERMISSIONS))
        {
            target.askForNotificationPermissions();
        }
        else
        {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORNOTIFICATIONPERMISSIONS, 12);
        }
    }
    
    /**
     * Like the notification check, this never shows a rationale, and a denial under code 15 does
     * nothing further.
     */
    static void initBackupsWithPermissionCheck(MinistryAssistantMain target)
    {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBACKUPS))
        {
            target.initBackups();
        }
        else
        {
            ActivityCompat.requestPermissions(target, PERMISSION_INITBACKUPS, 15);
        }
    }
    
    /**
     * A rationale is offered only when the system reports that one should be shown; the request
     * object then decides between a new request and the denial handler.
     */
    static void initBackupsOnlyAccountWithPermissionCheck(MinistryAssistantMain target)
    {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBACKUPSONLYACCOUNT))
        {
            target.initBackupsOnlyAccount();
        }
        else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITBACKUPSONLYACCOUNT))
        {
            target.showRationaleForInitDriveProcess(new MinistryAssistantMainInitBackupsOnlyAccountPermissionRequest(target));
        }
        else
        {
            ActivityCompat.requestPermissions(target, PERMISSION_INITBACKUPSONLYACCOUNT, 16);
        }
    }
    
    /**
     * Shares its rationale and denial handlers with the account-only backup path, but uses its own
     * request code 14 so the result reaches doSyncing.
     */
    static void doSyncingWithPermissionCheck(MinistryAssistantMain target)
    {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOSYNCING))
        {
            target.doSyncing();
        }
        else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOSYNCING))
        {
            target.showRationaleForInitDriveProcess(new MinistryAssistantMainDoSyncingPermissionRequest(target));
        }
        else
        {
            ActivityCompat.requestPermissions(target, PERMISSION_DOSYNCING, 14);
        }
    }
    
    /**
     * The only check using the storage rationale and denial handlers; its code 13 must match the
     * result branch and the rationale request below.
     */
    static void askForWritePermissionsWithPermissionCheck(MinistryAssistantMain target)
    {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORWRITEPERMISSIONS))
        {
            target.askForWritePermissions();
        }
        else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKFORWRITEPERMISSIONS))
        {
            target.showRationaleForStorage(new MinistryAssistantMainAskForWritePermissionsPermissionRequest(target));
        }
        else
        {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORWRITEPERMISSIONS, 13);
        }
    }
    
    /**
     * The grant results are checked as a whole, so the action runs only when every permission of
     * that request was granted.
     */
    static void onRequestPermissionsResult(MinistryAssistantMain target, int requestCode, int[] grantResults)
    {
        switch (requestCode)
        {
            // A denial here and under code 15 is ignored; codes 13, 14 and 16 report it to the
            // activity.
            case 12:
                if (PermissionUtils.verifyPermissions(grantResults))
                {
                    target.askForNotificationPermissions();
                }
                break;
            case 13:
                if (PermissionUtils.verifyPermissions(grantResults))
                {
                    target.askForWritePermissions();
                }
                else
                {
                    target.showDeniedForStorage();
                }
                break;
            case 14:
                if (PermissionUtils.verifyPermissions(grantResults))
                {
                    target.doSyncing();
                }
                else
                {
                    target.showDeniedForInitDriveProcess();
                }
                break;
            case 15:
                if (PermissionUtils.verifyPermissions(grantResults))
                {
                    target.initBackups();
                }
                break;
            case 16:
                if (PermissionUtils.verifyPermissions(grantResults))
                {
                    target.initBackupsOnlyAccount();
                }
                else
                {
                    target.showDeniedForInitDriveProcess();
                }
                break;
            // Unknown codes, such as requests made elsewhere in the activity, are ignored.
            default:
                break;
        }
    }
    
    /**
     * Holds the activity weakly so a pending rationale does not keep it alive; if it has been
     * collected, proceed and cancel do nothing.
     */
    private static final class MinistryAssistantMainInitBackupsOnlyAccountPermissionRequest implements PermissionRequest
    {
        private final WeakReference<MinistryAssistantMain> weakTarget;
        
        private MinistryAssistantMainInitBackupsOnlyAccountPermissionRequest(MinistryAssistantMain target)
        {
            this.weakTarget = new WeakReference<>(target);
        }
        
        @Override
        public void proceed()
        {
            MinistryAssistantMain target = weakTarget.get();
            if (target != null)
            {
                // Same permissions and code as the direct request, so the result is handled by the
                // code 16 branch.
                ActivityCompat.requestPermissions(target, PERMISSION_INITBACKUPSONLYACCOUNT, 16);
            }
        }
        
        @Override
        public void cancel()
        {
            MinistryAssistantMain target = weakTarget.get();
            if (target != null)
            {
                // Declining the rationale ends in the same handler as denying the system dialog.
                target.showDeniedForInitDriveProcess();
            }
        }
    }
    
    private static final class MinistryAssistantMainDoSyncingPermissionRequest implements PermissionRequest
    {
        private final WeakReference<MinistryAssistantMain> weakTarget;
        
        private MinistryAssistantMainDoSyncingPermissionRequest(MinistryAssistantMain target)
        {
            this.weakTarget = new WeakReference<>(target);
        }
        
        @Override
        public void proceed()
        {
            MinistryAssistantMain target = weakTarget.get();
            if (target != null)
            {
                // Reuses code 14 so a grant after the rationale reaches doSyncing.
                ActivityCompat.requestPermissions(target, PERMISSION_DOSYNCING, 14);
            }
        }
        
        @Override
        public void cancel()
        {
            MinistryAssistantMain target = weakTarget.get();
            if (target != null)
            {
                target.showDeniedForInitDriveProcess();
            }
        }
    }
    
    private static final class MinistryAssistantMainAskForWritePermissionsPermissionRequest implements PermissionRequest
    {
        private final WeakReference<MinistryAssistantMain> weakTarget;
        
        private MinistryAssistantMainAskForWritePermissionsPermissionRequest(MinistryAssistantMain target)
        {
            this.weakTarget = new WeakReference<>(target);
        }
        
        @Override
        public void proceed()
        {
            MinistryAssistantMain target = weakTarget.get();
            if (target != null)
            {
                // Reuses code 13 so the result reaches askForWritePermissions or
                // showDeniedForStorage.
                ActivityCompat.requestPermissions(target, PERMISSION_ASKFORWRITEPERMISSIONS, 13);
            }
        }
        
        @Override
        public void cancel()
        {
            MinistryAssistantMain target = weakTarget.get();
            if (target != null)
            {
                target.showDeniedForStorage();
            }
        }
    }
}
