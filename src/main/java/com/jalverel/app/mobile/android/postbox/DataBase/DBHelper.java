/*
 * Stores app settings and received push notifications in a local SQLite file opened through
 * DBOpenHelper. Settings live in one row of TB_ENVIRONMENT, which every update method addresses as
 * _NO 1; the readers scan all rows of that table and keep the last value seen, so they act as
 * single-row lookups. History rows are inserted one per notification, listed per member newest
 * first, and pruned by creation age. Each method fetches the database from the open helper itself,
 * so methods can be called in any order, but after close() the helper field is null and any
 * further call throws NullPointerException.
 */
package com.jalverel.app.mobile.android.postbox.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper {
    private static final String DB_NAME = "GS_STORE.db";
    /**
     * Raising this number makes SQLiteOpenHelper run DBOpenHelper.onUpgrade on the next open;
     * version 2 is the step that adds MEMBER_SEQ.
     */
    private static final int DB_VERSION = 2;
    public static final String TB_ENVIRONMENT = "TB_ENVIRONMENT";      //환경설정 정보
    public static final String TB_PUSH_HISTORY = "TB_PUSH_HISTORY";   //수신 노티

    private Context ctx = null;
    private DBOpenHelper dbOpenHelper = null;

    public DBHelper(final Context ctx) {
        // SQLiteOpenHelper does not open the file here; the database is created or upgraded on the
        // first getReadableDatabase or getWritableDatabase call.
        dbOpenHelper = new DBOpenHelper(ctx, DB_NAME, null, DB_VERSION);
    }

    public void close() {
        if(dbOpenHelper!=null)
        {
            dbOpenHelper.close();
            dbOpenHelper = null;
        }
    }

    //푸쉬 히스토리
    public List<Map<String, String>> selectListPushHistory(int memberSeq) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        // The ORDER BY is appended to the where text, so rows come back newest first by
        // RECEIVE_TIME, compared as text.
        String where      = "MEMBER_SEQ = " + memberSeq + " ORDER BY RECEIVE_TIME DESC";
        Cursor cursor= db.rawQuery("SELECT * FROM "+TB_PUSH_HISTORY+" WHERE "+where,null);

        List<Map<String, String>> list =new ArrayList<>();
        Map<String, String> item = null;

        // With no matching rows the empty list is returned, never null.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String[] columnName = cursor.getColumnNames();
                item = new HashMap<>();
                for (int loop = 0; loop < columnName.length; loop++) {
                    // Every column, _NO and MEMBER_SEQ included, is read with getString, so map
                    // values are text and SQL NULLs come back as null.
                    item.put(columnName[loop], cursor.getString(loop));
                }
                list.add(item);
            }
        }
        cursor.close();
        return list;
        }


    //히스토리에 저장
    public long insertPushHistory(String queueIdx,String pushCode,String title,String message,String webLink,String imageYn,String imgUrl,String receiveTime,String memberId,int memberSeq )
    {
         SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
         // insert returns the new row id, or -1 if it failed; CREATE_DATE is left out so its
         // CURRENT_TIMESTAMP default fills it, which deletePushHistory later compares against.
         long result=db.insert(TB_PUSH_HISTORY,null,getContentValues(queueIdx,pushCode,title,message,webLink,imageYn,imgUrl,receiveTime,memberId,memberSeq));
         db.close();
         return result;
    }


    private ContentValues getContentValues(String queueIdx,String pushCode,String title,String message,String webLink,String imgYn,String imgUrl,
                                           String receiveTime,String memberId,int memberSeq)
     {
        ContentValues values=  new ContentValues();

        values.put("QUEUE_IDX", queueIdx);               //푸쉬 IDX
        values.put("PUSH_CODE", pushCode);               //푸쉬코드
        values.put("TITLE", title);                      //푸쉬 제목
        values.put("MESSAGE", message);                  //푸쉬 내용
        values.put("WEB_LINK", webLink);                 //웹페이지 링크
        values.put("IMG_STATUS", imgYn);                 //이미지 유무
        values.put("IMG_URL", imgUrl);                   //이미지
        values.put("RECEIVE_TIME", receiveTime);         //푸쉬 수신 시간
        values.put("MEMBER_ID", memberId);               //멤버 아이디
        values.put("MEMBER_SEQ", memberSeq);             //멤버 시퀀스

        return values;
     }


    //환경 설정 정보 전체 가져오기
    public JSONObject getEnvironment()
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor;

        // An empty column array selects every column, so the JSON gets one key per settings
        // column.
        cursor= db.query(TB_ENVIRONMENT,new String[]{},null,null,null,null,null);
        JSONObject jsonObject= new JSONObject();
        try {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // org.json removes a key when put is given null, so columns still NULL, such
                    // as USER_ID before it is saved, are absent rather than null; with several
                    // rows, later rows would overwrite earlier keys.
                    jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        catch (JSONException e) {

        }
        cursor.close();
        return jsonObject;
    }


    //최초 실행 여부
    public String getAppFirstRun()
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor;

        // Y is returned only when the table has no rows; otherwise the last row's value wins.
        String firstRunYn="Y";

        cursor= db.query(TB_ENVIRONMENT,new String[]{"FIRST_RUN_YN"},null,null,null,null,null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                firstRunYn=cursor.getString(0);
            }
        }
        cursor.close();

        return firstRunYn;
    }

    //최초 로그인 여부
    public String getAppFirstLogin()
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor;

        // N is returned only when the table has no rows; the seeded row holds Y until
        // saveFirstLogin writes N.
        String firstLoginYn="N";

        cursor= db.query(TB_ENVIRONMENT,new String[]{"FIRST_LOGIN_YN"},null,null,null,null,null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                firstLoginYn=cursor.getString(0);
            }
        }
        cursor.close();

        return firstLoginYn;
    }


    //최초 실행 여부 수정하기
    public void saveFirstRun()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // _NO 1 is the row DBOpenHelper.onCreate inserts, the first id AUTOINCREMENT hands out.
        db.execSQL("UPDATE TB_ENVIRONMENT SET  FIRST_RUN_YN = 'N' WHERE _NO = 1 ");

        db.close();
    }

    //환경설정 필드 가져오기
    public String getEnvironmentField(String field)
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor;

        String str = "";

        // field is used as a column name, so it must match a TB_ENVIRONMENT column; an empty table
        // yields "" and a NULL column yields null.
        cursor = db.query(TB_ENVIRONMENT, new String[]{field}, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                str = cursor.getString(0);
            }
        }
        cursor.close();
        db.close();
        return str;
    }


    //멤버 시퀀스 가져오기
    public int getMemberSeq()
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor;

        // -1 means the table has no rows; stores upgraded from version 1 hold 0 here until
        // saveEnvironmentMemberSeq writes a value.
        int memberSeq=-1;

        cursor = db.query(TB_ENVIRONMENT, new String[]{"MEMBER_SEQ"}, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                memberSeq = cursor.getInt(0);
            }
        }
        cursor.close();
        db.close();
        return memberSeq;
    }

    // 환경 설정 업데이트 단일 컬럼 값 수정
    public int saveEnvironmentField(final String field,final String value) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        int count;

        ContentValues values = new ContentValues();
        values.put(field, value);

        // Returns the number of rows changed: 1 when the settings row exists, 0 when it does not;
        // only the named column changes.
        count=db.update(TB_ENVIRONMENT, values, "_NO=?", new String[]{"1"});
        db.close();

        return count;
    }


    // 환경 설정 업데이트 멤버 시퀀스
    public int saveEnvironmentMemberSeq(int memberSeq) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        int count;

        ContentValues values = new ContentValues();
        values.put("MEMBER_SEQ", memberSeq);

        count=db.update(TB_ENVIRONMENT, values, "_NO=?", new String[]{"1"});
        db.close();

        return count;
    }


    // 최초 로그인 여부 업데이트
    public void saveFirstLogin() {

        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("UPDATE TB_ENVIRONMENT SET  FIRST_LOGIN_YN = 'N' WHERE _NO = 1 ");
        db.close();

    }

    //푸쉬설정 정보 for 마케팅,개별 업데이트
    public void savePushNoitInfo(String marketingNoit,String individualNoit ) {

        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Both values are bound as arguments rather than spliced into the SQL, and are stored as
        // given.
        db.execSQL("UPDATE TB_ENVIRONMENT SET  MARKETING_NOIT_YN = ?, " +
                "INDIVIDUAL_NOIT_YN = ? WHERE _NO = 1 ", new Object[]{marketingNoit, individualNoit});
        db.close();

    }


    //30일 지난 히스토리 삭제
    public int deletePushHistory()
    {
        SQLiteDatabase db  = dbOpenHelper.getWritableDatabase();
        // CURRENT_TIMESTAMP and DATETIME both produce UTC text as YYYY-MM-DD HH:MM:SS, so this
        // text comparison orders by time and removes rows created more than 30 days ago;
        // RECEIVE_TIME plays no part, and rows with NULL CREATE_DATE stay because a comparison
        // with NULL is never true.
        int count = db.delete(TB_PUSH_HISTORY,"CREATE_DATE < DATETIME ('now', '-30 day')",null);
        db.close();
        return count;
    }



}
