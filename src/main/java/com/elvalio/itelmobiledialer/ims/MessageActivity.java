/*
 * Hosts the messaging screen in one container and swaps in a one-to-one chat, a group chat or the
 * conversation list according to the extras of the launching or re-delivered intent.
 * currentFragment tracks whatever fragment sits in the container, and the file-chosen,
 * selected-numbers and back-key paths forward to it after checking its type. A Google Drive pick
 * returned to onActivityResult is checked, downloaded to external storage and handed to
 * onFileChosen like any other chosen file. A local exit broadcast finishes the screen, and the
 * static skipNextIntent flag lets other code make the next onNewIntent be ignored.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.airteltalk.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.fileimport.FileImporter;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MessageActivity extends BaseActivity implements MessageCallbacks
{

	private Handler handler;
	private Fragment currentFragment;
	/**
	 * Static, so every instance shares it; onNewIntent consumes it by resetting it and onResume
	 * clears it, so a set flag only suppresses an intent that arrives before the screen next
	 * resumes.
	 */
	public static boolean skipNextIntent;
	/**
	 * Built once in onCreate and reused for each Drive download; it is shown before the download
	 * starts and dismissed in the download callback's finally block.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run()
			{
			}
		});
		LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.exitintent"));
		// Fragments are created only on a fresh start. After recreation the fragment manager
		// restores the fragment, and currentFragment is taken from it.
		if (savedInstanceState == null)
		{

			// Routing order: a phone number without a group id opens a one-to-one chat, any group
			// id opens that group, a group name with a non-empty number list starts a group from
			// those numbers, and anything else shows the list. For example, extras holding both a
			// phone and group_id open the group chat.
			String phone = getIntent().getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
			String group = getIntent().getStringExtra("group_id");
			String groupSelectedNumberName = getIntent().getStringExtra("GROUP_NAME");
			boolean isSendingSms = getIntent().getBooleanExtra("KEY_SMS_SIGNAL", false);
			ArrayList<String> selectedNumbers = getIntent().getStringArrayListExtra("SELECTED_NUMBERS");

			if ((phone != null) && (group == null))
			{
				currentFragment = ChatFragment.newInstance(phone, isSendingSms);
			} else if (group != null)
			{
				currentFragment = GroupChatFragment.newInstance(group);
			} else if (groupSelectedNumberName != null && selectedNumbers.size() > 0)
			{
				currentFragment = GroupChatFragment.newInstance(groupSelectedNumberName, selectedNumbers);
			} else
			{
				currentFragment = new MessageListFragment();
			}

			// replace rather than add, so at most one fragment sits in the container and
			// currentFragment matches it.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
		} else
		{
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		}

		// The up arrow is turned on here; any exception is only printed, so creation goes on
		// without it.
		try
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Indeterminate because the Drive download may not report its size; onProgress only
		// rewrites the message text.
		progressDialog = new ProgressDialog(MessageActivity.this);
		progressDialog.setIndeterminate(true);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// When skipNextIntent is set, this intent is dropped without touching the fragment and the
		// flag is reset, so one set skips exactly one intent.
		if(skipNextIntent)
			skipNextIntent = false;
		else {
			// Same routing as onCreate; the new fragment replaces whatever chat or list was
			// showing, so an open chat is swapped out rather than stacked.
			String phone = intent.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
			String group = intent.getStringExtra("group_id");
			String groupSelectedNumberName = intent.getStringExtra("GROUP_NAME");
			ArrayList<String> selectedNumbers = intent.getStringArrayListExtra("SELECTED_NUMBERS");
			boolean isSendingSms = intent.getBooleanExtra("KEY_SMS_SIGNAL", false);

			if ((phone != null) && (group == null)) {
				currentFragment = ChatFragment.newInstance(phone, isSendingSms);
			} else if (group != null) {
				currentFragment = GroupChatFragment.newInstance(group);
			} else if (groupSelectedNumberName != null && selectedNumbers.size() > 0) {
				currentFragment = GroupChatFragment.newInstance(groupSelectedNumberName, selectedNumbers);
			} else {
				currentFragment = new MessageListFragment();
			}

			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
		}
	}

	/**
	 * Any "exit" extra, whatever its value, closes this screen: the dialer service sends it on
	 * its way out. The receiver is registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle readBundle = intent.getExtras();
			if (readBundle != null)
			{
				if (readBundle.containsKey("exit"))
				{
					MessageActivity.this.finish();
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing the flag here keeps an earlier skip request from outliving the next time the
		// screen becomes active.
		skipNextIntent = false;


	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}


	/**
	 * The intent that opens a chat here: the group chat when groupId is set, else the chat with
	 * number.
	 */
	public static Intent chatIntent(Context context, String number, String groupId)
	{
		// Only one of the two extras is set, with groupId taking precedence, so onCreate and
		// onNewIntent route this intent to exactly one chat type.
		Intent intent = new Intent(context, MessageActivity.class);
		if (groupId != null)
			intent.putExtra("group_id", groupId);
		else
			intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number);
		return intent;
	}

	/**
	 * How a chat's sender reads: the group's name, the contact's name or else the number.
	 */
	public static String senderName(Context context, String number, String groupId)
	{
		// Falls back to the number itself when no name is found; e.g. a number with no contact
		// entry comes back unchanged, and a groupId whose name lookup gives null returns number,
		// which may itself be null.
		String name = null;
		if (groupId != null)
			name = DataHelper.getInstance(context).getGroupName(groupId);
		else if (number != null)
			name = ContactInfoUtil.getDisplayName(context, number);
		return name != null ? name : number;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// request code of the Google Drive picker
		if (requestCode == FileImporter.REQUEST_DRIVE_PICKER)
		{
			// Nothing is fetched unless the picker returned a Drive id and the result is OK; a
			// cancelled pick still reaches the log line and super below.
			if (data != null && data.hasExtra("response_drive_id"))
			{
				if (resultCode == RESULT_OK)
				{
					Object pickedDriveId = data.getExtras().get("response_drive_id");
					// The extra is turned back into a DriveId through its string form, then
					// resolved against the client held by FileImporter.
					DriveId driveId = DriveId.decodeFromString(pickedDriveId.toString());
					final DriveFile driveFile =
							Drive.DriveApi.getFile(FileImporter.googleApiClient, driveId);
					// Metadata is fetched asynchronously first so the name and size can be checked
					// before any download begins.
					driveFile.getMetadata(FileImporter.googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>()
					{
						@Override
						public void onResult(final DriveResource.MetadataResult metadataResult)
						{

							Toast.makeText(MessageActivity.this.getApplicationContext(), "sendGoogleDriveFile",
									Toast.LENGTH_SHORT).show();
							// The original file name becomes the local file name, so a file
							// without one is refused.
							if (metadataResult.getMetadata().getOriginalFilename() == null)
							{
								Toast.makeText(MessageActivity.this.getApplicationContext(),
										"This file cannot be sent.", Toast.LENGTH_SHORT).show();
							} else
							{
								boolean externalStorageAvailable = false;

								if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
								{
									externalStorageAvailable = true;
								}

								if (!externalStorageAvailable)
								{
									Toast.makeText(MessageActivity.this.getApplicationContext(),
											"External storage is not available.", Toast.LENGTH_SHORT).show();
								} else
								{
									long size = metadataResult.getMetadata().getFileSize();
									boolean enoughFreeSpace = false;
									// At least 1 MiB must stay free after the download. For
									// example, a 10 MB file with 10.5 MB free would leave 0.5 MB,
									// so it is refused with the not-enough-space message.
									if (Environment.getExternalStorageDirectory().getFreeSpace() - size > 1024 * 1024)
										enoughFreeSpace = true;

									if (!enoughFreeSpace)
									{
										Toast.makeText(MessageActivity.this.getApplicationContext(),
												"External storage has not enough space.", Toast.LENGTH_SHORT).show();
									} else
									{
										progressDialog.setMessage("Preparing Google Drive File...");
										progressDialog.show();
										// Opening read-only starts the download; progress arrives
										// in the listener and the contents in the result callback
										// chained after it.
										driveFile.open(FileImporter.googleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
											int percent;

											@Override
											public void onProgress(long bytesDownloaded, long bytesExpected)
											{
												// When the expected size is -1 the message is left
												// unchanged. The product is computed in long, so
												// 512000 of 2048000 bytes gives 51200000 / 2048000 =
												// 25 percent without int overflow.
												if (bytesExpected != -1)
												{
													percent = (int) (100 * bytesDownloaded / bytesExpected);
													progressDialog.setMessage(
															"Fetching Google Drive File..." + "("
																	+ percent + "%)");
												}

											}
										}).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>()
										{
											@Override
											public void onResult(DriveApi.DriveContentsResult driveContentsResult)
											{
												File localFile = null;

												try
												{
													String path = Environment.getExternalStorageDirectory().toString();
													OutputStream fOutputStream = null;
													// Files go to a google_drive_files folder on
													// external storage; mkdirs does nothing when the
													// folder already exists.
													File folder = new File(path + "/google_drive_files");
													folder.mkdirs();
													localFile = new File(folder , metadataResult.getMetadata().getOriginalFilename());
													// The chosen file is always downloaded, over any
													// file left under this name, and its path is passed
													// on through onFileChosen.
													InputStream inputStream = driveContentsResult.getDriveContents().getInputStream();
													// The inner finally closes both streams even when
													// the copy fails, before the outer catch deletes the
													// partial file.
													try
													{
														fOutputStream =
																new FileOutputStream(localFile);
														byte data[] = new byte[1024];
														int count;
														// Copies in 1024-byte chunks until read reports end
														// of stream with -1.
														while ((count = inputStream.read(data)) != -1)
														{
															fOutputStream.write(data, 0, count);

														}
														fOutputStream.flush();
													}
													finally
													{
														if (fOutputStream != null)
															fOutputStream.close();
														inputStream.close();
													}
													Log.v("sendGoogleDriveFile", "new: " + localFile.getAbsolutePath());
													// The path takes the same onFileChosen route as
													// other imports, so it reaches the open chat
													// fragment if there is one.
													onFileChosen(8, localFile.getAbsolutePath());
												}
												catch (Exception e)
												{
													Log.v("sendGoogleDriveFile", e.getMessage());
													e.printStackTrace();
													// a broken download is neither kept nor sent
													if (localFile != null)
														localFile.delete();
													Toast.makeText(MessageActivity.this.getApplicationContext(),
															"This file cannot be sent.", Toast.LENGTH_SHORT).show();
												}
												finally
												{
													// Dismissed on success and failure alike.
													progressDialog.dismiss();
												}
											}
										});

									}

								}
							}
							// Built and logged after the checks, so it runs whether or not a
							// download was started.
							StringBuilder metadata = new StringBuilder("Metadata-:").append(" ")
									.append(metadataResult.getMetadata().getDriveId()).append(" ").append(metadataResult.getMetadata().getMimeType())
									.append(" ").append(metadataResult.getMetadata().getModifiedDate()).append(" " + "Name: ")
									.append(metadataResult.getMetadata().getOriginalFilename()).append(" " + "Title: ")
									.append(metadataResult.getMetadata().getTitle()).append(" " + "Ext: ")
									.append(metadataResult.getMetadata().getFileExtension()).append(" " + "Availability: ");

							metadata.append(metadataResult.getMetadata().getContentAvailability());

							Log.d("processGoogleDriveData", metadata.toString());
						}
					});

				}
			}
			Log.d("ImportFile", "GOOGLE_DRIVE_PICKER");
		}
		// super runs for every request code, the Drive picker included, so fragments can still
		// receive their own results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFileChosen(int requestCode, String filePath)
	{

		// Only a one-to-one or group chat receives the file; with the list showing or no fragment
		// yet, the path is dropped.
		if (currentFragment != null)
		{
			if (currentFragment instanceof ChatFragment || currentFragment instanceof GroupChatFragment)
			{
				if (currentFragment instanceof ChatFragment)
					((ChatFragment) currentFragment).onFileChosen(requestCode, filePath);
				else if (currentFragment instanceof GroupChatFragment)
					((GroupChatFragment) currentFragment).onFileChosen(requestCode, filePath);
			}
		}
	}

	@Override
	public void setSelectedNumbers(ArrayList<String> selectedContactList)
	{

		// Stores the list on the open chat fragment by reference, so later changes to
		// selectedContactList are seen there; with any other fragment the call does nothing.
		if (currentFragment != null)
		{
			if (currentFragment instanceof ChatFragment || currentFragment instanceof GroupChatFragment)
			{
				if (currentFragment instanceof ChatFragment)
					((ChatFragment) currentFragment).selectedNumbers = selectedContactList;
				else
					((GroupChatFragment) currentFragment).selectedNumbers = selectedContactList;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Each chat type closes its innermost open layer first: selection mode, then the
			// options panel, then the contact picker. Only when none is open is the typed text
			// saved as a draft and the normal back action taken.
			boolean defaultAction = false;

			if (currentFragment != null)
			{
				if (currentFragment instanceof ChatFragment)
				{
					ChatFragment fragment = (ChatFragment) currentFragment;
					if (fragment.isSelectionMode)
					{
						fragment.exitSelectionMode();
						defaultAction = false;
					} else if (fragment.optionsPanel.getVisibility() == View.VISIBLE)
					{
						fragment.hideOptionsPanel();
						defaultAction = false;
					} else if (fragment.contactPickerView.getVisibility() == View.VISIBLE)
					{
						// Closing the picker also brings back the message bar and clears both the
						// chosen numbers and the adapter's selection, so the picker reopens empty.
						fragment.contactPickerView.setVisibility(View.GONE);
						fragment.messageBar.setVisibility(View.VISIBLE);
						if (fragment.selectedNumbers != null)
							fragment.selectedNumbers.clear();
						if (fragment.contactList.adapter != null)
							if (fragment.contactList.adapter instanceof SelectionAdapter)
								((SelectionAdapter) fragment.contactList.adapter).clearSelection();
						defaultAction = false;
					} else
					{
						String msg = fragment.messageInput.getText().toString();
						if (!TextUtils.isEmpty(msg))
						{
							// The draft is keyed by ChatFragment's static conversation number;
							// empty input saves nothing, leaving any earlier draft as it was.
							MessageDrafts.save(ChatFragment.conversationNumber, msg);
						}
						defaultAction = true;
					}

					if (!defaultAction)
						return;
				}

				if (currentFragment instanceof GroupChatFragment)
				{
					GroupChatFragment fragment = (GroupChatFragment) currentFragment;

					if (fragment.isSelectionMode)
					{
						fragment.exitSelectionMode();
						defaultAction = false;
					} else if (fragment.optionsPanel.getVisibility() == View.VISIBLE)
					{

						fragment.hideOptionsPanel();
						defaultAction = false;
					} else if (fragment.contactPickerView.getVisibility() == View.VISIBLE)
					{
						fragment.contactPickerView.setVisibility(View.GONE);
						if (fragment.selectedNumbers != null)
							fragment.selectedNumbers.clear();
						if (fragment.contactList.adapter != null)
							if (fragment.contactList.adapter instanceof SelectionAdapter)
								((SelectionAdapter) fragment.contactList.adapter).clearSelection();
						defaultAction = false;
					} else
					{
						String msg = fragment.messageInput.getText().toString();

						if (!TextUtils.isEmpty(msg))
						{
							// Group drafts are keyed by the static group id instead.
							MessageDrafts.save(GroupChatFragment.groupId, msg);
						}
						defaultAction = true;
					}

					if (!defaultAction)
						return;
				}

				if (!defaultAction && (currentFragment instanceof ChatFragment || currentFragment instanceof GroupChatFragment))
					return;
			}
			// Reached with the list fragment, with no fragment, or with a chat whose layers are
			// all closed.
			super.onBackPressed();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate so no exit broadcast reaches a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
}
