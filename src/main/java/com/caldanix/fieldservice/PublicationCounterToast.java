/*
 * Shows a short toast counting publications added in quick succession, reusing one static toast
 * while its window is visible and restarting at one otherwise.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class PublicationCounterToast 
{
	private static Toast	toast;
	private static int		count = 1;
	
	public static void addPublication(Context ctx)
	{
		if (toast!=null && toast.getView()!=null && toast.getView().getWindowVisibility() == View.VISIBLE)
		{
			++count;
			
			toast.setText(getMessage(ctx));
		}
		else
		{
			count=1;
			toast = Toast.makeText(ctx, getMessage(ctx), Toast.LENGTH_SHORT);
		}

		toast.show(); 
	}
	
	private static String getMessage(Context ctx)
	{
		// Uses the plural string once count exceeds one.
		if (count>1)
		{
			return String.format("%d %s", count, ctx.getString(R.string.publications));
		}
		else
		{
			return String.format("%d %s", count, ctx.getString(R.string.publication));
		}
	}
}
