/*
 * Defines the schema of the local SQLite store that DBHelper reads and writes. SQLiteOpenHelper
 * calls onCreate on the first open of a new file, which builds the settings table, seeds its
 * single row and builds the push history table, and calls onUpgrade when the stored version is
 * below the one DBHelper passes in.
 */
package com.jalverel.app.mobile.android.postbox.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //환경설정 정보 테이블
        db.execSQL("CREATE TABLE "+DBHelper.TB_ENVIRONMENT +"  (_NO INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,"+
                   " FIRST_RUN_YN TEXT DEFAULT 'Y',"+
                   " FIRST_LOGIN_YN TEXT DEFAULT 'Y',"+
                   " MARKETING_NOIT_YN TEXT DEFAULT 'Y',"+
                   "  INDIVIDUAL_NOIT_YN TEXT DEFAULT 'Y',"+       //개별 푸쉬
                   " PROHIBITION_TIME_YN TEXT DEFAULT 'N',"+
                   " PROHIBITION_START_TIME TEXT DEFAULT '21',"+   //푸쉬수신 금지 시작시간
                   " PROHIBITION_END_TIME TEXT DEFAULT '08',"+     //푸쉬수신 금지 끝시간
                   " USER_ID TEXT,"+
                   " BEFOR_USER_ID TEXT,"+
                   " UUID TEXT,"+
                   " MEMBER_SEQ INTEGER )"
        );


        // The seed row receives _NO 1, the id every DBHelper update targets; these values equal
        // the column defaults, while USER_ID, BEFOR_USER_ID, UUID and MEMBER_SEQ start as NULL.
        ContentValues values = new ContentValues();
        values.put("FIRST_RUN_YN", "Y");
        values.put("FIRST_LOGIN_YN", "Y");
        values.put("MARKETING_NOIT_YN", "Y");
        values.put("INDIVIDUAL_NOIT_YN", "Y");
        values.put("PROHIBITION_TIME_YN", "N");
        values.put("PROHIBITION_START_TIME", "21");             // 디폴트 값 시작시간 21시
        values.put("PROHIBITION_END_TIME", "08");               //  디폴트 값 종료시간 8시
        db.insert(DBHelper.TB_ENVIRONMENT, null, values);


        //수신 히스토리 테이블
        db.execSQL("CREATE TABLE "+DBHelper.TB_PUSH_HISTORY + "  ( _NO INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,"+
                   " QUEUE_IDX TEXT,"+          //푸쉬 메시지 IDX
                   " PUSH_CODE TEXT,"+          //푸쉬코드
                   " TITLE TEXT,"+              //푸쉬 제목
                   " MESSAGE TEXT,"+            //푸쉬 내용
                   " WEB_LINK TEXT,"+           //웹페이지 링크
                   " IMG_STATUS TEXT,"+         //이미지 유무
                   " IMG_URL TEXT,"+            //이미지
                   " RECEIVE_TIME TEXT,"+       //푸쉬 수신 시간
                   " MEMBER_ID TEXT,"+          //멤버아이디
                   " MEMBER_SEQ INTEGER," +
                   " CREATE_DATE TEXT DEFAULT CURRENT_TIMESTAMP )"
        );

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d("DEGUG","DB VERSION " +newVersion);
        // A fresh install at version 2 never reaches here, since onCreate already creates both
        // MEMBER_SEQ columns; only a file made at version 1 gets altered.
        if(oldVersion < newVersion) {
            if(newVersion >= 2) {
                // If the first ALTER throws, for example because the column already exists, the
                // second is skipped and the exception is swallowed so opening the database still
                // succeeds.
                try{
                    // Existing rows take the DEFAULT 0 for the new column.
                    db.execSQL("ALTER TABLE TB_ENVIRONMENT ADD COLUMN MEMBER_SEQ INTEGER DEFAULT 0 ");
                    db.execSQL("ALTER TABLE TB_PUSH_HISTORY ADD COLUMN MEMBER_SEQ INTEGER DEFAULT 0 ");
                }catch (SQLException e){}
            }
        }
    }
}
