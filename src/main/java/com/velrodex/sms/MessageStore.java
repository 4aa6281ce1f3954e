/*
 * Stores messages, their conversations and their attachment parts in the app's content-provider
 * tables, and computes SHA-1 hashes that identify a message by its type, text, date and attached
 * files. saveMessageWithConversation first finds or inserts the conversation row by phone number
 * and writes that row's local id into the message values. It then fills in a missing hash, inserts
 * the message, and inserts each part under the new message id; saveMessage does the same without
 * the conversation step. The build*Values methods prepare the ContentValues that these saves
 * consume, and the update*Ids methods later put server ids onto rows found by local_id. Static
 * helpers look up conversations, refresh a conversation's latest text, record the newest modified
 * time as the sync time, and delete the per-user database file.
 */
package com.velrodex.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Lazily created single instance that holds no state of its own, so every method works only
 * through the Context and values passed in.
 */
public class MessageStore {
	private static MessageStore instance;

	/*
	 * 保存数据库后返回的本地id
	 */
	public class SaveResult {
		/**
		 * These fields stay null, or the list stays empty, until the matching insert has run; on
		 * an early exit the save methods return null instead of a partly filled result.
		 */
		String conversationLocalId = null;
		String messageId = null;
		ArrayList<String> partIds = new ArrayList<String>();

		public String getConversationLocalId() {
			return conversationLocalId;
		}

		public void setConversationLocalId(String conversationId) {
			this.conversationLocalId = conversationId;
		}

		public String getMessageId() {
			return messageId;
		}

		public void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		public ArrayList<String> getPartIds() {
			return partIds;
		}

		/**
		 * Empties the existing list in place and copies the given ids into it, so a list reference
		 * taken earlier from getPartIds sees the new contents.
		 */
		public void setPartIds(ArrayList<String> partIds) {
			while (this.partIds.size() > 0) {
				this.partIds.remove(0);
			}
			this.partIds.addAll(partIds);
		}
	}

	/**
	 * Created on the first call; every later call returns the same object.
	 */
	public static MessageStore getInstance() {
		if (instance == null) {
			instance = new MessageStore();
		}
		return instance;
	}

	private MessageStore() {
	}

	/*
	 * 保存消息到本地数据库，包括消息和会话 1.查看会话是否已经存在，存在则跟新会话，否则新增会话
	 * 2.插入消息数据，消息数据里带有会话id
	 */
	public SaveResult saveMessageWithConversation(Context context,
			ContentValues messageValue, ContentValues messagePartValue,
			ArrayList<ContentValues> messagePartsValue) {
		// The result is allocated before validation, but on null input, a null phone number or a
		// failed unread update the method returns null instead.
		SaveResult saveResult = new SaveResult();
		if (messageValue == null || messagePartValue == null) {
			Logger2.logNotice("devlog", "contentvalue is null");
			return null;
		}

		// The phonenumber field decides the conversation. One number matches an existing
		// single-party row; several numbers separated by ';' match by count plus a sorted-number
		// key, so "a;b;c" searches phone_count=3. A value made only of ';' characters splits into
		// zero elements, so neither branch runs and the message is saved with a null conversation
		// id.
		String phoneNumber = messageValue.getAsString("phonenumber");
		if (phoneNumber != null) {
			String[] arr = phoneNumber.split(";");
			if (arr.length == 1) {
				// 增加会话
				phoneNumber = phoneNumber.replace(" ", "");

				Uri uri = ConversationDb.ConversationTable.CONTENT_URI;
				String[] projection = new String[] { "local_id" };
				// PHONE_NUMBERS_EQUAL is Android's SQLite function for loose phone-number
				// comparison; spaces are removed from the argument before the query.
				String selection = "phone_count=1  AND PHONE_NUMBERS_EQUAL(phonenumber, ?)";

				Cursor cursor = context.getContentResolver().query(uri,
						projection, selection, new String[] { phoneNumber }, null);
				if (cursor != null && cursor.getCount() > 0) {
					// If several conversations match, only the first returned row is used.
					cursor.moveToFirst();
					saveResult.conversationLocalId = cursor.getString(cursor
							.getColumnIndex("local_id"));
					cursor.close();
					// 消息是对方发的且未读时，将会话标记为未读
					if (messagePartValue.getAsInteger("read") == 0
							&& messagePartValue.getAsInteger("type") == 1) {
						// Only the read flag is changed. The update must touch exactly one row,
						// otherwise the save aborts with null before the message is inserted.
						ContentValues values = new ContentValues();
						values.put("read", 0);
						int n_updated = context.getContentResolver().update(
								ConversationDb.ConversationTable.CONTENT_URI,
								values,
								("local_id=" + saveResult.conversationLocalId),
								null);
						if (n_updated != 1) {
							Logger2.logNotice("devlog",
									"conversation db common util multi update fail");
							return null;
						}
					}
				} else {
					// 新增一条会话
					Uri result = context.getContentResolver().insert(
							ConversationDb.ConversationTable.CONTENT_URI,
							messageValue);
					// messageValue itself is inserted as the conversation row, and the new row's
					// local id is the last path segment of the URI the insert returns.
					saveResult.conversationLocalId = result
							.getLastPathSegment();
					// The cursor can be open with zero rows here, so it is closed on this path as
					// well.
					if (cursor != null) {
						cursor.close();
					}
				}

			} else if (arr.length > 1) {

				// The key comes from AppHelper.joinSortedNumbers with the same arguments that
				// buildConversationValues and buildGroupConversationValues use for phone_sort, so
				// lookups and inserted rows agree.
				String phoneSort = AppHelper.joinSortedNumbers(
						phoneNumber.split(";"), 7);
				int count = phoneNumber.split(";").length;
				Uri uri = ConversationDb.ConversationTable.CONTENT_URI;
				String[] projection = new String[] { "local_id" };
				String whereClause = "phone_count=" + count + " AND "
						+ "phone_sort" + "=?";
				Cursor cursor = context.getContentResolver().query(uri,
						projection, whereClause, new String[] { phoneSort }, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					saveResult.conversationLocalId = cursor.getString(cursor
							.getColumnIndex("local_id"));
					cursor.close();

					// 消息是对方发的且未读时，将会话标记为未读
					if (messagePartValue.getAsInteger("read") == 0
							&& messagePartValue.getAsInteger("type") == 1) {
						ContentValues values = new ContentValues();
						values.put("read", 0);
						int n_updated = context.getContentResolver().update(
								ConversationDb.ConversationTable.CONTENT_URI,
								values,
								("local_id=" + saveResult.conversationLocalId),
								null);
						if (n_updated != 1) {
							Logger2.logNotice("devlog",
									"conversation db common util multi update fail");
							return null;
						}
					}
				} else {
					// 新增一条会话
					Uri result = context.getContentResolver().insert(
							ConversationDb.ConversationTable.CONTENT_URI,
							messageValue);
					saveResult.conversationLocalId = result
							.getLastPathSegment();
					if (cursor != null) {
						cursor.close();
					}

				}
			}
		} else {
			Logger2.logNotice("devlog", "phonenumber is null");
			return null;
		}
		// Links the message to the conversation found or created above, overwriting any
		// local_conversation_id the caller put in the values.
		messagePartValue.put("local_conversation_id",
				saveResult.conversationLocalId);

		// 没有hash值时计算并保存
		if (TextUtils.isEmpty(messagePartValue.getAsString("hash"))) {
			// A hash failure is only printed, and the message is still inserted.
			// computeMessageHash returns null when an attachment file is missing, and that null is
			// then stored as the hash.
			try {
				messagePartValue.put("hash",
						computeMessageHash(messagePartValue, messagePartsValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 保存消息数据
		Uri msg_uri = context.getContentResolver().insert(
				ConversationDb.MsgTable.CONTENT_URI, messagePartValue);
		// The message's local id comes from the insert URI and is written into every part as
		// local_mid, which is why parts are inserted only after the message.
		saveResult.messageId = msg_uri.getLastPathSegment();
		if (messagePartsValue != null) {
			for (ContentValues part : messagePartsValue) {
				part.put("local_mid", saveResult.messageId);
				Uri part_uri = context.getContentResolver().insert(
						ConversationDb.PartTable.CONTENT_URI, part);
				// partIds keeps the same order as messagePartsValue.
				saveResult.partIds.add(part_uri.getLastPathSegment());
			}
		}

		return saveResult;
	}

	public SaveResult saveMessage(Context context,
			ContentValues messagePartValue,
			ArrayList<ContentValues> messagePartsValue) {
		SaveResult saveResult = new SaveResult();
		// Same flow as the second half of saveMessageWithConversation, but nothing here sets
		// local_conversation_id, so whatever the caller put there is stored.
		if (messagePartValue == null) {
			Logger2.logNotice("devlog", "contentvalue is null");
			return null;
		}

		// 没有hash值时计算并保存
		if (TextUtils.isEmpty(messagePartValue.getAsString("hash"))) {
			try {
				messagePartValue.put("hash",
						computeMessageHash(messagePartValue, messagePartsValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 保存消息数据
		Uri msg_uri = context.getContentResolver().insert(
				ConversationDb.MsgTable.CONTENT_URI, messagePartValue);
		saveResult.messageId = msg_uri.getLastPathSegment();
		if (messagePartsValue != null) {
			for (ContentValues part : messagePartsValue) {
				part.put("local_mid", saveResult.messageId);
				Uri part_uri = context.getContentResolver().insert(
						ConversationDb.PartTable.CONTENT_URI, part);
				saveResult.partIds.add(part_uri.getLastPathSegment());
			}
		}
		return saveResult;
	}

	/**
	 * 由类型、正文、时间和附件文件的sha1（可选）计算消息的hash
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static String computeMessageHash(ContentValues messagePartValue,
			ArrayList<ContentValues> messagePartsValue) throws IOException,
			NoSuchAlgorithmException {
		StringBuffer hashCode = null;
		if (messagePartValue != null) {
			hashCode = new StringBuffer();
			// 类型
			int messageType = messagePartValue.getAsInteger("messagetype");

			hashCode.append(messageType + ","
					+ messagePartValue.getAsString("data") + ","
					+ messagePartValue.getAsLong("date").longValue());
			// 附件文件的sha1
			if (messageType == 1
					&& messagePartsValue != null
					&& messagePartsValue.size() > 0) {
				String fileSha1 = "";
				for (ContentValues filePart : messagePartsValue) {
					String path = filePart.getAsString("_data");
					// Parts without a _data path add nothing; a path that is present is passed
					// through MessagePart.getRealSavedPath before the existence check.
					if (!TextUtils.isEmpty(path)) {
						MessagePart newPart = new MessagePart();
						newPart.setData(path);
						path = newPart.getRealSavedPath();
						// A single missing attachment file makes the whole hash null, not a hash
						// of the remaining parts.
						if (!(new File(path).exists())) {
							return null;
						}
						fileSha1 = computeFileHash(path);
						hashCode.append("," + fileSha1);
					}
				}

			}
		}

		// The digest is uppercase hex with no spaces, 40 characters for SHA-1.
		return hashCode != null ? computeStringDigest(hashCode.toString(),
				false) : null;
	}

	public static String computeFileHash(String fileName)
			throws IOException, NoSuchAlgorithmException {
		String fileDgist = null;
		// A null or empty name returns null; otherwise the file's digest is returned without
		// spaces.
		if (!TextUtils.isEmpty(fileName)) {
			File file = new File(fileName);
			fileDgist = computeFileDigest(file, false);
		}
		return fileDgist;
	}

	/**
	 * Returns the SHA1 digest for a given string.
	 * 
	 * @param data
	 *            A String to be converted into SHA1 digest.
	 * @param prettyPrint
	 *            If true, inserts spaces between each byte of the digest.
	 * @return A String of the SHA1 digest.
	 * @throws NoSuchAlgorithmException
	 *             If SHA1 is not available.
	 */
	public static String computeStringDigest(String data, boolean prettyPrint)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA");
		String digestString = "";
		Log.i("devlog", "msg str==" + data);
		// String.getBytes uses the platform default charset.
		md.update(data.getBytes());
		byte[] mdbytes = md.digest();

		for (int i = 0; i < mdbytes.length; i++) {
			// Masking with 0xFF turns a negative byte into 0-255, and single digits are
			// left-padded, so byte 0x0A becomes "0A" and -1 becomes "FF".
			String hex = Integer.toHexString(0xFF & mdbytes[i]).toUpperCase();
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			digestString += hex.substring(hex.length() - 2);
			if (prettyPrint) {
				digestString += " ";
			}
		}
		// trim removes the space that prettyPrint leaves after the last byte.
		return digestString.trim();
	}

	/**
	 * Returns the SHA1 digest for a given file.
	 * 
	 * @param file
	 *            The file to be digested.
	 * @param prettyPrint
	 *            If true, inserts spaces between each byte of the digest.
	 * @return A String of the SHA1 digest.
	 * @throws NoSuchAlgorithmException
	 *             If SHA1 is not available.
	 * @throws IOException
	 */
	public static String computeFileDigest(File file, boolean prettyPrint)
			throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA");
		String digestString = "";
		// The whole file is held in memory at once, in a buffer sized from file.length() cast to
		// int.
		final byte[] dgist = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		fis.read(dgist);
		fis.close();
		md.update(dgist);
		byte[] mdbytes = md.digest();
		for (int i = 0; i < mdbytes.length; i++) {
			String hex = Integer.toHexString(0xFF & mdbytes[i]).toUpperCase();
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			digestString += hex.substring(hex.length() - 2);
			if (prettyPrint) {
				digestString += " ";
			}
		}
		return digestString.trim();
	}

	/**
	 * 调整会话id和消息id
	 * 
	 * @param context
	 * @param conversationLocalId
	 * @param conversationId
	 * @param messageLocalId
	 * @param messageId
	 * @param status
	 * @return
	 */
	public boolean updateConversationIds(Context context,
			String conversationLocalId, String conversationId,
			String messageLocalId, String messageId, String status) {
		// A missing server conversation id or local message id counts as nothing to do, and the
		// method reports true; it returns true on every path, whatever the update counts are.
		if (conversationId == null || messageLocalId == null) {
			return true;
		}
		// update conversation
		ContentValues con_values = new ContentValues();
		// The server id goes into _id of the conversation row located by local_id, so local_id
		// stays the key used by the other methods.
		con_values.put("_id", conversationId);
		context.getContentResolver().update(
				ConversationDb.ConversationTable.CONTENT_URI, con_values,
				"local_id=" + conversationLocalId, null);
		// update message info
		ContentValues values = new ContentValues();
		values.put("conversationid", conversationId);
		// messageId and status are optional; when null they are left out and the existing column
		// values are kept.
		if (messageId != null) {
			values.put("_id", messageId);
		}
		if (status != null) {
			values.put("status", status);
		}
		context.getContentResolver().update(ConversationDb.MsgTable.CONTENT_URI,
				values, "local_id=" + messageLocalId, null);
		return true;

	}

	/**
	 * 更新会话id,消息id和附件的
	 * 
	 * @param context
	 * @param conversationLocalId
	 * @param conversationId
	 * @param messageLocalId
	 * @param messageId
	 * @param status
	 * @param partLocalId
	 * @param PartLocalMid
	 * @param partMid
	 * @param partId
	 * @return
	 */
	public boolean updateMessageIds(Context context,
			String conversationLocalId, String conversationId,
			String messageLocalId, String messageId, String status,
			String partLocalId, String PartLocalMid, String partMid,
			String partId) {
		// Works like updateConversationIds but also rewrites one part row, so it also needs the
		// part's local id; it likewise returns true on every path.
		if (conversationId == null || messageLocalId == null || partLocalId == null) {
			return true;
		}
		// update conversation
		ContentValues values = new ContentValues();
		values.put("_id", conversationId);
		context.getContentResolver().update(
				ConversationDb.ConversationTable.CONTENT_URI, values,
				"local_id=" + conversationLocalId, null);
		// 更改消息ID
		ContentValues msg_values = new ContentValues();
		msg_values.put("conversationid", conversationId);
		if (messageId != null) {
			msg_values.put("_id", messageId);
		}
		if (status != null) {
			msg_values.put("status", status);
		}
		context.getContentResolver().update(ConversationDb.MsgTable.CONTENT_URI,
				msg_values, "local_id=" + messageLocalId, null);
		// 更改附件表
		ContentValues part_msg_values = new ContentValues();
		// Only the non-null part fields are written.
		if (partMid != null) {
			part_msg_values.put("mid", partMid);
		}
		if (partId != null) {
			part_msg_values.put("_id", partId);
		}
		if (PartLocalMid != null) {
			part_msg_values.put("local_mid", PartLocalMid);
		}
		context.getContentResolver()
				.update(ConversationDb.PartTable.CONTENT_URI, part_msg_values,
						"local_id=" + partLocalId, null);
		return true;

	}

	/**
	 * 创建附件的contentvalue
	 * 
	 * @param cl
	 * @param ct
	 * @param path
	 * @return
	 */
	public ContentValues buildPartValues(String cl, String ct, String path,
			String text, String mid, String localMid, String contentID) {
		// chset and seq are always 0. local_mid set here is overwritten by the save methods with
		// the id of the newly inserted message.
		ContentValues values = new ContentValues();
		values.put("chset", 0);
		values.put("cl", cl);
		values.put("ct", ct);
		values.put("cid", contentID);
		values.put("_data", path);
		values.put("mid", mid);
		values.put("seq", 0);
		values.put("text", text);
		values.put("local_mid", localMid);
		return values;
	}

	/**
	 * 通过数据构建消息值
	 * 
	 * @param data
	 * @param messageID
	 * @param messageType
	 * @param status
	 * @param conversationID
	 * @param local_conversationID
	 * @param phoneNumber
	 * @param time
	 * @return
	 */
	public ContentValues buildMessageValues(String data, String messageID,
			int messageType, int status, String conversationID,
			String local_conversationID, String phoneNumber, long time) {
		// hash starts as an empty string so that the save methods compute it. type is always 2 and
		// read is always 1, so these values never trigger the unread update in
		// saveMessageWithConversation, which needs read 0 and type 1.
		ContentValues contentValues = new ContentValues();
		contentValues.put("network_type", 0);
		contentValues.put("conversationid", conversationID);
		contentValues.put("local_conversation_id",
				local_conversationID);
		contentValues.put("hash", "");
		contentValues.put("status", status);
		contentValues.put("data", data);
		contentValues.put("type", 2);
		contentValues.put("messagetype", messageType);
		contentValues.put("_id", messageID);
		contentValues.put("date", time);
		contentValues.put("phonenumber", phoneNumber);
		contentValues.put("read", 1);
		contentValues.put("locked", 0);
		return contentValues;
	}
	
	public ContentValues buildGroupConversationValues(String data, String  phoneNumber, String conversationID, long time) {
		// Unlike buildConversationValues, this sets no count or unread_count, and it always stores
		// isgroup 0, type 2 and read 1 whatever the direction.
		ContentValues values = new ContentValues();
		values.put("phonenumber", phoneNumber);
		values.put("phone_sort", AppHelper.joinSortedNumbers(phoneNumber.split(";"), 7));
	    values.put("phone_count", Integer.valueOf(phoneNumber.split(";").length));
		values.put("data", data);
	    values.put("type", Integer.valueOf(2));
	    values.put("_id", conversationID);
	    values.put("isgroup", Integer.valueOf(0));	    
		values.put("date", Long.valueOf(time));
    	values.put("read", Integer.valueOf(1));		
		return values;
		}

	/**
	 * 构建插入会话的值
	 * 
	 * @return
	 */
	public ContentValues buildConversationValues(int mid, String data,
			String phoneNumber, int isgroup, long time, boolean isIncoming) {
		// 新增一条会话
		int messageType;
		int read;
		// Incoming gives type 1 and read 0, the combination that saveMessageWithConversation
		// checks before marking an existing conversation unread; outgoing gives type 2 and read 1.
		if (isIncoming) {
			messageType = 1;
			read = 0;
		}

		else {
			messageType = 2;
			read = 1;
		}

		ContentValues values = new ContentValues();
		values.put("phonenumber", phoneNumber);
		// phone_sort and phone_count are derived the same way as in the lookups in
		// saveMessageWithConversation and findConversationId, so a row inserted from these values
		// is found again from the same number string.
		values.put("phone_sort",
				AppHelper.joinSortedNumbers(phoneNumber.split(";"), 7));
		values.put("phone_count",
				phoneNumber.split(";").length);
		values.put("data", data);
		values.put("type", messageType);
		values.put("_id", mid);
		values.put("isgroup", isgroup);
		// A new conversation starts with count 1 and unread_count 1 in both directions, and date
		// is stored as text.
		values.put("count", 1);
		values.put("unread_count", 1);
		values.put("date", "" + time);
		values.put("read", read);
		return values;
	}

	/**
	 * 查找是否存在会话，
	 * 
	 * @param context
	 * @param phoneNumber
	 * @return 存在则返回Id，否则返回null
	 */
	public static String findConversationId(Context context, String phoneNumber) {
		// Uses the same two matching rules as saveMessageWithConversation, but the single number
		// is passed as given, without removing spaces. Returns the first match's local_id, or
		// null.
		String[] allPhone = phoneNumber.split(";");
		int phoneCount = allPhone.length;
		if (phoneCount == 1) {
			Uri uri = ConversationDb.ConversationTable.CONTENT_URI;
			String[] projection = new String[] { "local_id" };
			String selection = "phone_count=1  AND PHONE_NUMBERS_EQUAL(phonenumber, ?)";

			Cursor cursor = context.getContentResolver().query(uri,
					projection, selection, new String[] { phoneNumber }, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String id = cursor.getString(cursor.getColumnIndex("local_id"));
				cursor.close();
				return id;
			}
			if (cursor != null) {
				cursor.close();
			}
		} else if (phoneCount > 1) {
			String phoneSort = AppHelper.joinSortedNumbers(
					phoneNumber.split(";"), 7);
			Uri uri = ConversationDb.ConversationTable.CONTENT_URI;
			String[] projection = new String[] { "local_id" };
			String whereClause = "phone_count=" + phoneCount + " AND "
					+ "phone_sort" + "=?";
			Cursor cursor = context.getContentResolver().query(uri,
					projection, whereClause, new String[] { phoneSort }, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String id = cursor.getString(cursor.getColumnIndex("local_id"));
				cursor.close();
				return id;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;

	}

	public static Cursor queryLatestMessageCursor(Context context) {
		Cursor localCursor = null;

		Uri uri = ConversationDb.MsgTable.CONTENT_URI;
		// Finds the newest date among rows with a positive _id and type 1, then returns a new
		// cursor over all columns of the messages with exactly that date; the caller has to close
		// it.
		String[] projection = new String[] { "max(date) " };
		String selection = "_id>0 and type=1";
		localCursor = context.getContentResolver().query(uri, projection,
				selection, null, null);
		long mmsDate = 0;
		if (localCursor != null && localCursor.getCount() > 0) {
			if (localCursor.moveToFirst()) {
				mmsDate = localCursor.getLong(0);
			}
		}

		if (localCursor != null) {
			localCursor.close();
		}
		return context.getContentResolver().query(uri, null,
				"date ='" + mmsDate + "'", null, null);
	}

	/**
	 * 同步会话的最后一条信息
	 * 
	 * @param context
	 * @param conversationId
	 */
	public static void syncConversationLatestMessage(Context context,
			long conversationId) {
		// Takes the newest message of the conversation with is_receive_ok=1 and copies its data
		// and date onto the conversation row found by local_id.
		String selection = "date = (SELECT max(date) from msg WHERE local_conversation_id="
				+ conversationId + " and is_receive_ok=1)";
		String[] projection = new String[] { "data", "date" };
		Cursor cursor = context.getContentResolver().query(
				ConversationDb.MsgTable.CONTENT_URI, projection, selection, null,
				null);
		// Any exception is ignored, and the cursor is closed in finally either way.
		try {
			if (cursor != null && cursor .moveToFirst()) {
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				String data = cursor.getString(cursor.getColumnIndex("data"));
				ContentValues values = new ContentValues();
				values.put("data", data);
				values.put("date", date);
				context.getContentResolver().update(
						ConversationDb.ConversationTable.CONTENT_URI, values,
						"local_id=" + conversationId, null);
			}
		} catch (Exception e) {
			// 失败时忽略，只关闭游标
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void saveSyncDate() {
		// max(modified) from the message table is saved as the sync time only when it is later
		// than the stored value, so the stored time never moves back; if the query fails or
		// returns no row, date stays 1.
		long date = 1L;
		Cursor c = null;
		try {
			ContentResolver r = HcSmsPadApp.getContext().getContentResolver();
			c = r.query(ConversationDb.MsgTable.CONTENT_URI, new String[] { "max(modified) as max_date" },
					(String) null, (String[]) null, (String) null);
			if ((c != null) && (c.getCount() == 1) && (c.moveToFirst()))
				date = c.getLong(c.getColumnIndex("max_date"));
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}		
		long synctime = AppPreferences.getSyncTime(HcSmsPadApp.getContext());
		if (AppPreferences.getSyncTime(HcSmsPadApp.getContext()) < date) {
			Log.i("devlog", MessageStore.class.getName()
					+ " save sync date,date=" + date);
			AppPreferences.setSyncTime(HcSmsPadApp.getContext(), date);
		} else {
			Log.i("devlog", MessageStore.class.getName()
					+ " no save sync date,syncdate=" + synctime
					+ ";msg db max date= " + date);
		}
	}

	public synchronized static void clearMsgDbFiles() {
		// The per-user database file is named sms_mms2_ followed by the username. After deleting
		// it, the helper is flagged so the next MsgDatabaseHelper.getInstance closes it and opens
		// a new one.
		String filename = AppUtils.getDatabaseDir(HcSmsPadApp.getContext()) + "/sms_mms2_" +  AppPreferences.getUsername(HcSmsPadApp.getContext());
		if (FileUtil.fileExists(filename)) {
			File file2delete = new File(filename);
			file2delete.delete();
			MsgDatabaseHelper.getInstance(HcSmsPadApp.getContext(),"sms_mms2_" +  AppPreferences.getUsername(HcSmsPadApp.getContext())).setNeedReset(true);			
		}
		// The sync time is cleared even when no database file existed.
		AppPreferences.clearSyncTime(HcSmsPadApp.getContext());
	}

	public static void clearDeviceDb() {
		// stop the task manager and delete all action tasks
		TaskLockManager.getInstance().stop();
		// Order of steps: stop the task manager, delete all rows from the action-task provider,
		// then remove the message database file and clear the contact database.
		HcSmsPadApp.getContext().getContentResolver()
				.delete(ActionTaskProvider.CONTENT_URI, null, null);
		Log.i("devlog", "clear device db");
		clearMsgDbFiles();
		ContactDb.clearContactDb();
	}

}
