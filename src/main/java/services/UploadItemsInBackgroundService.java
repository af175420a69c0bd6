/*
 * Drains the pending upload entries from UploadRepository one at a time, sending issues and
 * inspections to the web services. onCreate builds a handler on a background HandlerThread, which
 * loads the pending list and builds the notification. onStartJob puts the service in the
 * foreground and posts a start message. Each step starts an asynchronous web call whose listeners
 * call back into onUploaderResult or onUploadError, and these pick the next step from the returned
 * status code. All run state (the list, currentIndex, picture counters and totals) lives in the
 * handler and is shared by every step. Losing the network pauses the run by finishing the job with
 * a reschedule request.
 */
package services;

import app.common.RmType;
import app.common.ServiceError;
import app.common.TaskStatus;
import app.data.inspection.InspectionCode;
import app.data.issue.IssueCode;
import app.inspection.model.PropertyItem;
import app.inspection.model.ScheduleEntry;
import app.inspection.model.UploadRecord;
import app.network.UploadNotifier;
import app.network.factory.PollingCallFactory;
import app.tasks.ResultListener;
import app.util.DateFormatter;
import app.util.FileNameGenerator;
import app.util.NetworkUtils;
import app.util.ToastUtils;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvero.rmappsuite.DatabaseLog;
import com.talvero.rmappsuite.InspectionDao;
import com.talvero.rmappsuite.InspectionWebService;
import com.talvero.rmappsuite.IssueRepository;
import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.RmWebService;
import com.talvero.rmappsuite.UploadRepository;
import com.talvero.rmappsuite.BitmapUtils;
import com.talvero.rmappsuite.rmAppSuite;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/* each upload will go through this code
* in case we have had internet problems
* */
public class UploadItemsInBackgroundService extends JobService {
	/**
	 * Looper of the background thread that handleMessage runs on; onDestroy quits it.
	 */
	private Looper serviceLooper;
	private UploadHandler uploadHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// The start message, and the steps handleMessage calls directly, run on this thread rather
		// than the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		serviceLooper = thread.getLooper();
		uploadHandler = new UploadHandler(serviceLooper);
		// This must run before onStartJob, because onStartJob reads notificationInfo, which start
		// builds.
		uploadHandler.start(this); // tell handler to init
	}

	@Override
	public void onDestroy() {
		// Quitting the looper ends the background thread; messages still queued are dropped.
		serviceLooper.quit();
		super.onDestroy();
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		// handleMessage reads none of the message's fields, so any start message begins a run
		// unless one is already active.
		Message msg = uploadHandler.obtainMessage();
		msg.obj = UploadItemsInBackgroundService.this;
		// Kept so that later steps, which run in callbacks, can call jobFinished for this job.
		uploadHandler.jobParameters = params;

		startForeground(uploadHandler.notificationInfo.uploadId, uploadHandler.notificationInfo.notification);
		uploadHandler.sendMessage(msg);

		// Returning true tells JobScheduler the work goes on asynchronously until jobFinished is
		// called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// The stop can come before the handler or notification exists, so both are checked before
		// reporting a pause.
		if (uploadHandler != null && uploadHandler.notificationInfo != null) {
			broadcastUploadState(true);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(uploadHandler.notificationInfo.uploadId, uploadHandler.notificationInfo.showPausedNotification(uploadHandler.inspectionErrors, uploadHandler.issueErrors, uploadHandler.inspectionsUploaded, uploadHandler.issuesUploaded));
		}

		// reschedule only while uploads are still pending
		return (UploadRepository.getPendingUploads().size() > 0);
	}

	/**
	 * Sends the run's counters to receivers in this package only (setPackage); paused is true for
	 * a pause and false when everything is finished.
	 */
	private void broadcastUploadState(Boolean paused) {
		// broad cast that upload is finished/paused
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("IsPaused", paused);
		broadcastIntent.putExtra("InspectionsErrors", uploadHandler.inspectionErrors);
		broadcastIntent.putExtra("IssuesErrors", uploadHandler.issueErrors);
		broadcastIntent.putExtra("InspectionsUploaded", uploadHandler.inspectionsUploaded);
		broadcastIntent.putExtra("IssuesUploaded", uploadHandler.issuesUploaded);
		broadcastIntent.putExtra("NotificationID", uploadHandler.notificationInfo.uploadId);
		broadcastIntent.putExtra("issueToUpload", uploadHandler.issuesToUpload);
		broadcastIntent.putExtra("inspectionsToUpload", uploadHandler.inspectionsToUpload);
		broadcastIntent.putExtra("TotalItemsUploaded", uploadHandler.totalItemsUploaded);
		// After advanceOrFinish reloads the list this is the number of entries still pending, so
		// it is 0 in the final broadcast.
		broadcastIntent.putExtra("uploadSize", uploadHandler.uploadItems.size());
		broadcastIntent.setAction("com.talvero.rmappsuite.UploadNotification");
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Posts the same kind of start message as onStartJob; arg1 is not read, and the processing
		// flag makes a start during an active run do nothing.
		Message msg = uploadHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = UploadItemsInBackgroundService.this;

		uploadHandler.sendMessage(msg);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Holds all state of an upload run; the counters are public so the outer service can put them
	 * into broadcasts and notifications.
	 */
	private class UploadHandler extends Handler {
		public JobParameters jobParameters;
		public List<ScheduleEntry> uploadItems;
		/**
		 * Uploaded and error counts add up over every pass through the list, until resetCounters
		 * clears them at the final finish.
		 */
		public int issuesUploaded = 0;
		public int inspectionsUploaded = 0;
		public int issueErrors = 0;
		public int inspectionErrors = 0;
		/**
		 * updateCounts adds to these each time the list is loaded, and resetCounters leaves them
		 * as they are.
		 */
		public int issuesToUpload = 0;
		public int inspectionsToUpload = 0;
		public int totalItemsUploaded = 0;
		/**
		 * Per-item picture progress; both are set back to zero when an item starts.
		 */
		private int picturesToSend = 0;
		private int picturesSent = 0;
		/**
		 * Positions in historyImages and udfImages for the current issue item.
		 */
		private int historyIndex = 0;
		private int udfIndex = 0;
		private Boolean processing = false;

		private Context context;
		/**
		 * Index into uploadItems; advanced when an item finishes or fails, and set back to 0 when
		 * advanceOrFinish reloads the list.
		 */
		private int currentIndex;
		/**
		 * Media ids of the current inspection; picturesSent is used as the index into this list.
		 */
		private List<Integer> pictureIds;
		public UploadNotifier notificationInfo;

		/**
		 * Replaced by a new instance on each submit; the result handlers read recordId and
		 * templateId from the instance that made the call.
		 */
		private RmWebService issueUploader = null;
		private InspectionWebService inspectionUploader = null;
		private List<IssueRepository.HistoryNote> historyImages;
		private List<IssueRepository.IssueUdf> udfImages;

		public UploadHandler(Looper l) {
			super(l);
		}

		public void start(Context c) {
			// onCreate - all member variables initialized here
			context = c;

			// A snapshot of the pending entries; advanceOrFinish reloads it after each pass.
			uploadItems = UploadRepository.getPendingUploads();
			updateCounts();
			// all further processing starts in onStartJob via handleMessage
			notificationInfo = PollingCallFactory.create(context, issuesToUpload, inspectionsToUpload, uploadItems.size());
		}

		@Override
		public void handleMessage(Message msg) {
			// A start message that arrives while a run is active is ignored, so only one chain
			// runs. The flag is cleared by resetCounters after everything is finished, or when a
			// run fails with an exception, and pauseUpload leaves it set.
			if (processing == false) {
				super.handleMessage(msg);
				// With nothing pending, the service leaves the foreground but keeps its
				// notification, and the job ends without a reschedule; jobParameters is null if
				// only onStartCommand has run.
				if (uploadItems.size() > 0) {
					DatabaseLog.writeEntry("Uploads", "Upload items in background");
					processing = true;
					processNext();
				} else {
					stopForeground(false);
					if (jobParameters != null) {
						jobFinished(jobParameters, false);
					}
				}
			}
		}

		/**
		 * Adds the counts of issue (rmService) and inspection entries in the current list to the
		 * running totals.
		 */
		public void updateCounts() {
			inspectionsToUpload += countByType(RmType.rmInspection);
			issuesToUpload += countByType(RmType.rmService);
		}

		/**
		 * process the next item in list, kicks off all the correct processing step
		 * For issues - > uploads issue, gets the number, uploads images, uploads udf images
		 * For inspections -> uploads inspection, uploads images, emails report, finish
		 */
		private void processNext() {
			// An exception from any step called directly here ends the run: processing is cleared
			// so a later start message can begin again, and the job finishes without a reschedule.
			try {
				// Once the index passes the end, advanceOrFinish reloads the pending list and
				// either starts again at index 0 or finishes.
				if (currentIndex < uploadItems.size()) {
					if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
						// set details for notification bar
						ScheduleEntry item = uploadItems.get(currentIndex);
						// The address column holds the entry's status: InProgress here, then Done
						// or Error later.
						item.address = TaskStatus.InProgress; // db field
						UploadRepository.saveUpload(item);

						DatabaseLog.writeEntry("Uploads", "Uploading " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));

						// process item based on scheduletype
						switch (item.schedule) {
							case rmService:
								// item.total holds the local id of the issue or inspection that
								// the entry refers to.
								PropertyItem issue = IssueRepository.getIssueById(item.total);
								picturesSent = 0;
								picturesToSend = 0;
								historyIndex = 0;
								udfIndex = 0;
								// The issue no longer exists locally, so its entry is deleted and
								// the list reloaded.
								if (issue == null) {
									UploadRepository.deleteUpload(item);
									advanceOrFinish();
								} else {
									historyImages = IssueRepository.getUnuploadedHistoryNotes(issue.propertyId);
									udfImages = IssueRepository.getUploadableUdfs(issue.propertyId);
									// For example, 2 history notes and 3 UDF images give
									// picturesToSend 5, and finalizeIssue is reached once
									// picturesSent reaches 5.
									picturesToSend = historyImages.size();
									picturesToSend += udfImages.size();
									updateNotification();
									totalItemsUploaded++;

									// isSynced is set by handleIssueResult after the server
									// returns an issue number, so an issue resumed after a pause
									// goes straight to its media without being submitted again.
									if (issue.isSynced) {
										startIssueMedia(issue, item);
									} else {
										createIssueUploader();
										issueUploader.submitIssue(item.total);
									}
								}
								break;
							case rmInspection:
								startUpload(item);
								break;
						}
					} else {
						// With no network the item stays InProgress and the run pauses, leaving
						// currentIndex where it is.
						pauseUpload();
					}
				} else {
					advanceOrFinish();
				}
			} catch (Exception exc) {
				DatabaseLog.writeEntry("Uploads", "Error during uploads: " + exc.getMessage() + " " + DateFormat.getDateTimeInstance().format(new Date()));
				ToastUtils.showToast(rmAppSuite.getAppContext(), "There was an error uploading items in the background: " + exc.getMessage());
				processing = false;
				if (jobParameters != null) {
					jobFinished(jobParameters, false);
				}
			}
		}

		// pause upload if its lost its internet
		private void pauseUpload() {
			// Asks JobScheduler to reschedule; processing stays true, so start messages on this
			// handler are ignored until it is cleared.
			jobFinished(jobParameters, true);
			broadcastUploadState(true);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationInfo.uploadId, notificationInfo.showPausedNotification(inspectionErrors, issueErrors, inspectionsUploaded, issuesUploaded));
		}

		/*
		 * Have them start again, or finalize
		 */
		private void advanceOrFinish() {
			// Entries handled in this pass are no longer expected here, but the list is reloaded
			// from the repository rather than assumed to be empty.
			uploadItems = UploadRepository.getPendingUploads();
			updateCounts();
			if (uploadItems.size() > 0) {
				DatabaseLog.writeEntry("Uploads", "Continue uploading " + DateFormat.getDateTimeInstance().format(new Date()) + uploadItems.size() + " more items");
				currentIndex = 0;
				processNext();
			} else {
				DatabaseLog.writeEntry("Uploads", "Finish uploads " + DateFormat.getDateTimeInstance().format(new Date()));
				// All entries are handled, so the job ends without a reschedule.
				jobFinished(jobParameters, false);
				broadcastUploadState(false);

				NotificationManager nManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
				nManager.notify(notificationInfo.uploadId, notificationInfo.showFinishedNotification(totalItemsUploaded, inspectionErrors, issueErrors, inspectionsUploaded, issuesUploaded));
				// Cleared only after the finished notification has been built from the final
				// counts.
				resetCounters();
			}
		}

		private void resetCounters() {
			totalItemsUploaded = 0;
			inspectionErrors = 0;
			issueErrors = 0;
			inspectionsUploaded = 0;
			issuesUploaded = 0;

			processing = false;
		}

		private int countByType(RmType type) {
			int count = 0;

			for (ScheduleEntry item : uploadItems) {
				count = (item.schedule == type) ? count + 1 : count;
			}
			return count;
		}

		/**
		 * handleIssueResult reads recordId from this instance after UploadServiceData, so the same
		 * instance must make the submit call.
		 */
		private void createIssueUploader() {
			issueUploader = new RmWebService(null, context);
			issueUploader.setResultListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploaderResult(code, message);
				}
			});
			issueUploader.setErrorListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploadError(code, message);
				}
			});
		}

		/**
		 * handleInspectionResult reads templateId from this instance after UploadInspectionData,
		 * so submitInspection must go through it.
		 */
		private void createInspectionUploader() {
			inspectionUploader = new InspectionWebService(null, context);
			inspectionUploader.setListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploaderResult(code, message);
				}
			});
			inspectionUploader.setErrorListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploadError(code, message);
				}
			});
		}

		/**
		 * Dispatches by the type of the current entry; this relies on currentIndex not having
		 * changed since the call that produced this result was made.
		 */
		public void onUploaderResult(int progress, String message) {
			ScheduleEntry item = uploadItems.get(currentIndex);

			switch (item.schedule) {
				case rmService:
					handleIssueResult(item, progress, message);
					break;
				case rmInspection:
					handleInspectionResult(item, progress, message);
					break;
			}
		}

		public void onUploadError(int errorCode, String errorMessage) {
			// see if we got an internet error, and pause upload
			if (errorCode == ServiceError.InternetError.getValue()) {
				pauseUpload();
				ToastUtils.showToast(getApplicationContext(), getString(R.string.uploaditems_loseInternet));
			} else {
				// mark encountered error of the item, record it (update the db)
				ScheduleEntry item = uploadItems.get(currentIndex);
				// The error text goes into the name column so the entry shows why it failed.
				item.address = TaskStatus.Error;
				item.name = errorMessage;
				UploadRepository.saveUpload(item);

				// log the error
				DatabaseLog.writeEntry("Uploads", "Error " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + " " + errorMessage);

				// increment error counters
				if (item.schedule == RmType.rmInspection) {
					inspectionErrors++;
				} else if (item.schedule == RmType.rmService) {
					issueErrors++;
				}

				// process the next item (upload is a priority)
				currentIndex++;
				processNext();
				ToastUtils.showToast(getApplicationContext(), errorMessage); // show this toast at the end of everything to be safe
			}
		}

		/**
		 * Moves an inspection through its steps by status code: UploadInspectionData starts the
		 * photos, each saved image sends the next one or closes, the close step emails the report
		 * or finalizes, the emailed report finalizes, and any other code marks the entry as an
		 * error.
		 */
		private void handleInspectionResult(ScheduleEntry item, int statusCode, String message) {
			UploadRecord inspection = InspectionDao.getInspectionById(item.total);

			if (statusCode == InspectionCode.CloseInspectionStatus.getValue()) {
				DatabaseLog.writeEntry("Uploads", "Inspection Closed - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				// These settings are stored as strings; a missing key reads as "0", which gives
				// false.
				boolean sendTenantOk = settings.getString("inspectionsCanSendToTenant", "0").equalsIgnoreCase("1");
				boolean sendOwnerOk = settings.getString("inspectionsCanSendToOwner", "0").equalsIgnoreCase("1");
				boolean sendManagerOk = settings.getString("inspectionsCanSendToOther", "0").equalsIgnoreCase("1");
				// if we have items to email, email them
				if (inspection.uploaded || inspection.verified || (inspection.tag != null && inspection.tag.length() > 0)) {
					if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
						InspectionWebService service = new InspectionWebService(null, getApplicationContext());
						service.context = context;
						service.setListener(new ResultListener() {
							@Override
							public void onResult(int code, String message) {
								onUploaderResult(code, message);
							}
						});

						service.setErrorListener(new ResultListener() {
							@Override
							public void onResult(int code, String message) {
								onUploadError(code, message);
							}
						});
						// The owner argument is uploaded and the owner setting, the tenant
						// argument is verified and the tenant setting, and tag is passed only when
						// sending to other is allowed; the reply comes back as
						// InspectionEmailReport.
						service.emailReport(inspection.category, inspection.uploaded && sendOwnerOk, inspection.verified && sendTenantOk, sendManagerOk ? inspection.tag : "");
					} else {
						pauseUpload();
					}
				} else {
					finalizeInspection(inspection, item);
				}
			} else if (statusCode == InspectionCode.UploadInspectionData.getValue()) {
				// if we uploaded thnm and now are uploading the inspection - start photos/media
				DatabaseLog.writeEntry("Uploads", "Upload Complete " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));

				// should just be able to save the record
				inspection.category = inspectionUploader.templateId;
				inspection.deleted = true;
				InspectionDao.saveInspection(inspection);

				// start sending photos
				if (inspection.category > 0) {
					uploadNextInspectionPicture(inspection);
				} else {
					currentIndex++;
					inspectionErrors++;
					item.address = TaskStatus.Error;
					item.name = message;
					UploadRepository.saveUpload(item);
					processNext();
				}
			} else if (statusCode == InspectionCode.InspectionSaveImageWithFileName.getValue()) {
				// check connection again
				if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
					DatabaseLog.writeEntry("Uploads", "Upload Image Complete " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));

					// picturesSent still indexes the photo just confirmed, so that media row is
					// marked before the counter moves on.
					InspectionDao.InspectionMedia media = InspectionDao.getMedia(pictureIds.get(picturesSent));
					if (media != null) {
						media.hasBeenUploaded = true;
						InspectionDao.saveMedia(media);
					}

					picturesSent++;
					updateNotification();

					Log.d("UPLOADING", "To Send: " + picturesToSend + " Sent: " + picturesSent);
					// For example, with 3 photos the third confirmation makes picturesSent 3,
					// which triggers closeInspection.
					if (picturesSent == picturesToSend) {
						// photos upload done, finalize the item
						updateNotification();
						createInspectionUploader();
						inspectionUploader.closeInspection(inspection.category);
					} else {
						InspectionDao.InspectionMedia imageObject = InspectionDao.getMedia(pictureIds.get(picturesSent));
						if (imageObject != null) {
							uploadPicture(inspection.category, imageObject);
						}
					}
				} else {
					pauseUpload();
				}
			} else if (statusCode == InspectionCode.InspectionEmailReport.getValue()) {
				DatabaseLog.writeEntry("Uploads", "Email Complete " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));

				finalizeInspection(inspection, item);
			} else {
				DatabaseLog.writeEntry("Uploads", "Upload Error " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + " " + message);
				currentIndex++;
				inspectionErrors++;
				item.address = TaskStatus.Error;
				item.name = message;
				UploadRepository.saveUpload(item);
				processNext();
			}
		}

		// base is inspection save progress
		public void uploadNextInspectionPicture(UploadRecord inspection) {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
				if (picturesToSend > 0) {
					InspectionDao.InspectionMedia imageObject = InspectionDao.getMedia(pictureIds.get(picturesSent));
					if (imageObject != null) {
						uploadPicture(inspection.category, imageObject);
					}
				} else {
					createInspectionUploader();
					inspectionUploader.closeInspection(inspection.category);
				}
			} else {
				pauseUpload();
			}
		}

		private void uploadPicture(int inspectionId, InspectionDao.InspectionMedia image) {

			InspectionWebService inspectionProcessor = new InspectionWebService(null, getApplicationContext());
			inspectionProcessor.context = context;
			inspectionProcessor.setListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploaderResult(code, message);
				}
			});

			inspectionProcessor.setErrorListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploadError(code, message);
				}
			});

			String room = "";
			InspectionDao.RoomItem item = InspectionDao.getRoomItem(image.itemId);
			// Only items whose inspectionRoomItemId is 0 get a room label, built as room name,
			// "-", item order; the others send an empty string.
			if (item.inspectionRoomItemId == 0) {
				room = InspectionDao.getRoom(item.inspectionRoomId).roomName + "-" + Integer.toString(item.itemOrder);
			}

			if (image.fileName == null || image.fileName.isEmpty()) {
				// The generated name is saved before the send, so a resend after a pause uses the
				// same name.
				image.fileName = FileNameGenerator.generateFileName("inspectionMedia", "jpg"); // dont spill onto next query
				InspectionDao.saveMedia(image);
			}
			// The image bytes are sent base64-encoded, along with the server inspection id and the
			// media's dbItemId.
			inspectionProcessor.submitImage(inspectionId, image.dbItemId, org.kobjects.base64.Base64.encode(image.fileData), room, image.fileName);
		}

		private void finalizeInspection(UploadRecord inspection, ScheduleEntry item) {
			DatabaseLog.writeEntry("Uploads", "Uploading " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + " finalize Inspection");
			ToastUtils.showToast(getApplicationContext(), "Inspection: " + inspection.address + " uploaded in the background.");

			// The entry is turned into a Done summary: total no longer points at a local record,
			// email holds a label and phone holds the inspection address.
			item.total = 0;
			item.address = TaskStatus.Done;
			item.email = "Inspection";
			item.phone = inspection.address;
			UploadRepository.saveUpload(item);

			if (rmAppSuite.getSettings().getBoolean("automatically_remove_successful_uploads", false)) {
				UploadRepository.deleteUpload(item);
			}

			// The local inspection is deleted once its entry is recorded as Done.
			InspectionDao.deleteInspection(inspection.localId);
			inspectionsUploaded++;
			currentIndex++;
			processNext();
		}

		private void startUpload(ScheduleEntry item) {

			// Drops entries whose inspection no longer exists and reloads the list.
			UploadRecord inspection = InspectionDao.getInspectionById(item.total);
			if (inspection == null) {
				UploadRepository.deleteUpload(item);
				advanceOrFinish();
			} else {
				picturesSent = 0;
				picturesToSend = 0;

				pictureIds = InspectionDao.getUploadableMediaIds(inspection.localId);
				picturesToSend = pictureIds.size();
				updateNotification();
				totalItemsUploaded++;

				// checks where flow should go - thnm/pictures/email/finishing
				if (inspection.deleted) {
					uploadNextInspectionPicture(inspection);
				} else {
					// we need to upload the inspection
					String thumb = "";
					if (inspection.thumbnail != null) {
						// The thumbnail and payload bytes are decoded into bitmaps and re-encoded
						// as base64; a null field is sent as an empty string.
						Bitmap b = BitmapFactory.decodeByteArray(inspection.thumbnail, 0, inspection.thumbnail.length);
						thumb = BitmapUtils.encodeToBase64(b);
					}
					String payload = "";
					if (inspection.payload != null) {
						Bitmap p = BitmapFactory.decodeByteArray(inspection.payload, 0, inspection.payload.length);
						payload = BitmapUtils.encodeToBase64(p);
					}
					if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
						createInspectionUploader();
						inspectionUploader.submitInspection(inspection.localId, thumb, payload);
					} else {
						pauseUpload();
					}
				}
			}
		}

		/**
		 * Reads the entry at currentIndex, so it may only be called while the index is within the
		 * list.
		 */
		private void updateNotification() {
			ScheduleEntry info = uploadItems.get(currentIndex);
			notificationInfo.updateProgress(info, currentIndex, picturesSent, picturesToSend);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationInfo.uploadId, notificationInfo.notification);
		}

		/**
		 * Upload images associated with item
		 *
		 * @param issue the issue whose images are uploaded
		 * @param item  the corresponding schedule entry
		 */
		public void startIssueMedia(PropertyItem issue, ScheduleEntry item) {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
				if (picturesToSend > 0) {
					DatabaseLog.writeEntry("Uploads", "Uploading " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + " " + picturesToSend + " Pictures");

					if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
						if (historyImages.size() > 0) {
							uploadHistoryImage(historyImages.get(historyIndex));
						} else if (udfImages.size() > 0) {
							uploadUdfImage(udfImages.get(udfIndex), issue.number);
						} else {
							// no pics, skip it
							finalizeIssue(issue, item);
						}
					} else {
						pauseUpload();
					}
				} else {
					// no pics, skip it
					DatabaseLog.writeEntry("Uploads", "Uploading " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + " No Pictures");
					finalizeIssue(issue, item);
				}
			} else {
				pauseUpload();
			}
		}

		/**
		 * tkt is the issue number, which is passed along with the UDF for the upload.
		 */
		private void uploadUdfImage(IssueRepository.IssueUdf udf, int tkt) {
			updateNotification();

			RmWebService udfProcessor = new RmWebService(null, context);
			udfProcessor.setResultListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploaderResult(code, message);
				}
			});

			udfProcessor.setErrorListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploadError(code, message);
				}
			});

			if (udf.fileName == null || udf.fileName.isEmpty()) // dont spill existing names onto next query
			{
				udf.fileName = FileNameGenerator.generateFileName("issueUDFMedia", "jpg");
				IssueRepository.saveIssueUdf(udf);
			}

			udfProcessor.uploadUdfImage(udf, tkt);
		}

		/**
		 * A file name of "NEW" is treated as no name, so a name is generated and saved before the
		 * send.
		 */
		private void uploadHistoryImage(IssueRepository.HistoryNote history) {
			updateNotification();

			RmWebService historyProcessor = new RmWebService(null, context);
			historyProcessor.setResultListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploaderResult(code, message);
				}
			});

			historyProcessor.setErrorListener(new ResultListener() {
				@Override
				public void onResult(int code, String message) {
					onUploadError(code, message);
				}
			});

			if (history.fileName == null || history.fileName.isEmpty() || history.fileName.equals("NEW")) // dont spill existing names onto next query
			{
				history.fileName = FileNameGenerator.generateFileName("issueHistoryNoteMedia", "jpg");
				IssueRepository.saveHistoryNote(history);
			}

			// The issue number is looked up again through the note's issueId.
			historyProcessor.uploadHistImage(history, IssueRepository.getIssueById(history.issueId).number);
		}

		/*
		 * finishes an uploaded issue: resets the upload flags of the issue
		 * and its images, removes its links and marks the upload as done
		 * **/
		private void finalizeIssue(PropertyItem issue, ScheduleEntry item) {
			// Clears contactType and isSynced and the uploaded flags of its images, deletes its
			// ISSUELINKS and ISSUEPARTSLABOR links, rewrites the entry as a Done summary, then
			// moves to the next entry.
			DatabaseLog.writeEntry("Uploads", "Uploading " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + " finalize Issue");

			ToastUtils.showToast(getApplicationContext(), "Issue " + issue.number + ": " + issue.displayName + " - uploaded in the background");

			IssueRepository repository = new IssueRepository();
			issue.contactType = 0;
			issue.isSynced = false;
			IssueRepository.saveIssue(issue);

			// reset the properties assocated with this issue
			for (IssueRepository.IssueUdf udf : udfImages) {
				udf.hasBeenUploaded = false;
				IssueRepository.saveIssueUdf(udf);
			}

			for (IssueRepository.HistoryNote history : historyImages) {
				history.hasBeenUploaded = false;
				IssueRepository.saveHistoryNote(history);
			}

			repository.deleteLinkById(issue.propertyId, "ISSUELINKS");
			repository.deleteLinkById(issue.propertyId, "ISSUEPARTSLABOR");
			item.total = 0;
			item.address = TaskStatus.Done;
			item.email = "Issue #" + issue.number;
			item.phone = issue.displayName;
			UploadRepository.saveUpload(item);

			if (rmAppSuite.getSettings().getBoolean("automatically_remove_successful_uploads", false)) {
				UploadRepository.deleteUpload(item);
			}
			issuesUploaded++;
			currentIndex++;
			processNext();
		}

		// results of the service call
		private void handleIssueResult(ScheduleEntry item, int statusCode, String message) {
			// The issue is reloaded for every result, so fields saved by earlier steps are seen
			// here.
			PropertyItem issue = IssueRepository.getIssueById(item.total);
			if (statusCode == IssueCode.UploadServiceData.getValue()) {
				Log.d("ISSUE SAVE", "JUST UPLOADED ISSUE NUMNER " + issueUploader.recordId);
				DatabaseLog.writeEntry("Uploads", "Upload Complete " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));

				// set the issue number and continue with its media
				int id = DateFormatter.parseRecordId(issueUploader.recordId);
				if (id == 0) {
					item.address = TaskStatus.Error;
					item.name = message;
					UploadRepository.saveUpload(item);
					updateNotification();
					currentIndex++;
					issueErrors++;
					processNext();  // shouldnt happen
				} else {
					issue.number = id;
					issue.contactType = 0;
					issue.isSynced = true;
					// saveIssue returns the row id, which becomes propertyId for the later media
					// steps.
					issue.propertyId = (int) IssueRepository.saveIssue(issue);
					startIssueMedia(issue, item);
				}
			} else if (statusCode == IssueCode.UploadHistImage.getValue()) {
				picturesSent++;
				IssueRepository.HistoryNote history = historyImages.get(historyIndex);
				history.hasBeenUploaded = true;
				IssueRepository.saveHistoryNote(history);

				// move on to the next image
				historyIndex++;

				DatabaseLog.writeEntry("Uploads", "Upload History Image Complete " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));
				if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
					// Sends the next history image if any are left, otherwise starts the UDF
					// images at udfIndex.
					if (historyImages.size() > historyIndex) {
						uploadHistoryImage(historyImages.get(historyIndex));
					} else if (udfImages.size() > 0) {
						uploadUdfImage(udfImages.get(udfIndex), issue.number);
					}

					// After the last history image of an issue that has no UDF images, this
					// finalizes the issue.
					if (picturesSent == picturesToSend) {
						finalizeIssue(issue, item);
					}
				} else {
					pauseUpload();
				}
			} else if (statusCode == IssueCode.UploadUDFImage.getValue()) {
				picturesSent++;
				IssueRepository.IssueUdf udf = udfImages.get(udfIndex);
				udf.hasBeenUploaded = true;
				IssueRepository.saveIssueUdf(udf);
				udfIndex++;

				DatabaseLog.writeEntry("Uploads", "Upload UDF Image Complete " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()));
				if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
					// Sends the next UDF image, or finalizes the issue once every picture has been
					// counted as sent.
					if (udfImages.size() > udfIndex) {
						uploadUdfImage(udfImages.get(udfIndex), issue.number);
					} else if (picturesSent == picturesToSend) {
						finalizeIssue(issue, item);
					}
				} else {
					pauseUpload();
				}
			} else {
				DatabaseLog.writeEntry("Uploads", "Upload Errored " + item.schedule + " - " + item.email + " " + DateFormat.getDateTimeInstance().format(new Date()) + ": " + message);
				// Any other status code marks the entry as an error and moves on to the next
				// entry.
				currentIndex++;
				issueErrors++;
				item.address = TaskStatus.Error;
				item.name = message;
				UploadRepository.saveUpload(item);
				processNext();
			}
		}
	}

}
