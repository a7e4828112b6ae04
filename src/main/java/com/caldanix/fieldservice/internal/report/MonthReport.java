/*
 * Keeps one month of service data as a Realm object: a running total session, a goal session, a
 * profile code, a sent flag, per-day sessions, school items and four modification timestamps.
 * Mutators wrap their changes in RealmHelper.Writer callbacks handed to RealmHelper.write, and
 * most of them stamp the timestamp of the section they touch. addServiceSession feeds both the
 * total and the daily list, and removeServiceSession reverses both. The month can be read from a
 * versioned binary stream or a JSON object and written back as JSON. merge() reconciles two copies
 * section by section, with each section's timestamp deciding which side wins.
 */
package com.caldanix.fieldservice.internal.report;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.comparators.SessionDateCompare;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MonthReport extends RealmObject {
  // Members
  private long id;

  /**
   * Running total for the month, written under the RP key when not empty. Each added session moves
   * its date to that session's date.
   */
  ServiceSession moMonthReport;
  /**
   * Goal session. It is replaced through set() on this same instance, never by reassigning the
   * field.
   */
  ServiceSession moMonthGoal;
  // Profile: 0 none, 1 and 2 auxiliary, 3 Bethel service
  private int meProfileMonth;
  /**
   * Only setSent() raises this flag. The loaders and merge() can overwrite it with any value.
   */
  private boolean mbHasBeenSent;

  /**
   * One entry per calendar day, or null until the first entry is needed. New days are inserted in
   * SessionDateCompare order.
   */
  RealmList<ServiceSession> mlstDailyItems;
  /**
   * When not null, each of these timestamps marks the last change to its section. merge() compares
   * them to decide which copy wins.
   */
  Date mLastReportModified;
  Date mLastGoalModified;
  Date mLastMonthModified;
  /**
   * Null until the first school item is added or loaded.
   */
  RealmList<SchoolInfoItem> mlstSchoolInfo;
  Date mLastSchoolModified;

  /**
   * Lists and timestamps start as null, but both sessions are created, so getMonthReport() and
   * getMonthGoal() never return null on a fresh object.
   */
  public MonthReport() {
    this.mlstDailyItems = null;
    this.mLastReportModified = null;
    this.mLastGoalModified = null;
    this.mLastMonthModified = null;
    this.mlstSchoolInfo = null;
    this.mLastSchoolModified = null;
    this.meProfileMonth = 0;
    this.moMonthGoal = new ServiceSession();
    this.moMonthReport = new ServiceSession();
    this.mbHasBeenSent = false;
  }

  /**
   * The int id is widened to long for storage.
   */
  public MonthReport(int id) {
    this();
    setId(id);
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getMonthProfile() {
    return meProfileMonth;
  }

  /**
   * Bumping mLastMonthModified makes merge() prefer this profile over an older copy's profile.
   */
  public void setMonthProfile(final int eProfile) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        meProfileMonth = eProfile;
        mLastMonthModified = new Date();
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Maps legacy names from the Prof JSON key to profile codes. eAuxialiary50 and eAuxialiary30
   * both give 1, and eAuxialiary15 gives 2. Any unlisted string throws AssertionError.
   */
  private int getMonthProfile(String sProfile) {
    if (sProfile.equals("eProfileNone")) {
      return 0;
    }
    if (sProfile.equals("eAuxialiary50")) {
      return 1;
    }
    if (sProfile.equals("eAuxialiary15")) {
      return 2;
    }
    if (sProfile.equals("eAuxialiary30")) {
      return 1;
    }
    if (!sProfile.equals("eBethelService")) {
      throw new AssertionError("Unknown state");
    }
    return 3;
  }

  /**
   * Adds session into the total, sets the total's date to the session's date, then merges it into
   * the per-day list.
   */
  public void addServiceSession(final ServiceSession session) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        moMonthReport.add(session);
        moMonthReport.setDate(session.getDate());
        // addToDailyList runs its own writer from inside this one and may ignore sessions that are
        // too old.
        addToDailyList(session);
        mLastReportModified = new Date();
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Stores a new SchoolInfoItem built from item rather than item itself.
   */
  public void addSchoolItem(final SchoolInfoItem item) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        if (mlstSchoolInfo == null) {
          mlstSchoolInfo = new RealmList<>();
        }

        mlstSchoolInfo.add(new SchoolInfoItem(item));
        mLastSchoolModified = new Date();
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Removes only the first item whose hours and name both match. The break avoids further
   * iteration over a list that was just changed.
   */
  public void removeSchoolItem(final String sName, final int iHours) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        if (mlstSchoolInfo == null) {
          return;
        }

        for (SchoolInfoItem item : mlstSchoolInfo) {
          if ((item.miHours == iHours) && item.msName.equals(sName)) {
            mlstSchoolInfo.remove(item);
            // Managed items are also deleted from the Realm. The timestamp is bumped only when a
            // match was removed.
            if (isManaged()) {
              item.deleteFromRealm();
            }
            mLastSchoolModified = new Date();
            break;
          }
        }
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  public RealmList<SchoolInfoItem> getSchoolInfoItem() {
    return mlstSchoolInfo;
  }

  /**
   * Changes only the total's date and stamps no timestamp, so merge() does not treat this change
   * as newer.
   */
  void updateDate(final Date date) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        moMonthReport.setDate(date);
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Returns the live list itself, which may be null.
   */
  public List<ServiceSession> getDailyItems() {
    return mlstDailyItems;
  }

  void setDailyItems(final ArrayList<ServiceSession> items) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        // New items are appended in the order given and are not sorted.
        if (mlstDailyItems == null) {
          mlstDailyItems = new RealmList<>();
        }
        // Existing items are deleted from the Realm, not just unlinked, before the new ones are
        // added. An unmanaged list is only cleared.
        if (isManaged()) {
          mlstDailyItems.deleteAllFromRealm();
        } else {
          mlstDailyItems.clear();
        }
        mlstDailyItems.addAll(items);
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  void removeDailyItems() {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        // Nothing to do for a missing or empty list.
        if ((mlstDailyItems == null) || mlstDailyItems.isEmpty()) {
          return;
        }

        if (isManaged()) {
          for (int i = 0; i < mlstDailyItems.size(); ) {
            RealmObject.deleteFromRealm(mlstDailyItems.get(0));
          }
          mlstDailyItems.deleteAllFromRealm();
        } else {
          mlstDailyItems.clear();
        }
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Subtracts the session from the total, then removes the whole daily entry that
   * SessionDateCompare matches, not just this session's share of it.
   */
  public void removeServiceSession(final ServiceSession session) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        moMonthReport.remove(session);
        mLastReportModified = new Date();
        removeFromDailyList(session);
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Only stamps the goal timestamp, for goal changes made directly on the object returned by
   * getMonthGoal().
   */
  public void updateGoalDate() {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        mLastGoalModified = new Date();
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  public ServiceSession getMonthGoal() {
    return this.moMonthGoal;
  }

  /**
   * Copies session into the existing goal object through set().
   */
  public void setMonthGoal(final ServiceSession session) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        moMonthGoal.set(session);
        mLastGoalModified = new Date();
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  public ServiceSession getMonthReport() {
    return this.moMonthReport;
  }

  /**
   * Removes the minutes part of the total and takes the same amount out of the daily sessions in
   * list order, appending comment to each session it reduces. With reportQuarters, only the amount
   * from DateUtils.getRemaindingMinutesFromQuarters is moved.
   */
  public void transferMinutes(final String comment, final boolean reportQuarters) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        int minutesToTransfer;

        if (reportQuarters) {
          minutesToTransfer = DateUtils.getRemaindingMinutesFromQuarters(moMonthReport.getHours().getMinutes());
        } else {
          minutesToTransfer = moMonthReport.getHours().getMinutes();
        }
        // The total keeps its hours field and loses exactly minutesToTransfer minutes.
        moMonthReport.setHours(new Time(moMonthReport.getHours().getHours(),
                moMonthReport.getHours().getMinutes() - minutesToTransfer));

        // With no daily list, or nothing to move, only the timestamp changes.
        if ((mlstDailyItems == null) || (minutesToTransfer == 0)) {
          mLastReportModified = new Date();
          return;
        }

        // Example: to move 50 from sessions holding 30 and 40, the first is cut to 0 and 20 are
        // left, then the second drops to 20 and the loop stops.
        for (ServiceSession session : mlstDailyItems) {
          Time t = new Time(0, minutesToTransfer);
          // The first session able to cover the remainder absorbs all of it, and the loop ends.
          if (session.getHours().getTime() >= minutesToTransfer) {
            session.setHours(session.getHours().substract(t));
            String c = session.getComment();
            if (c != null && c.length() > 0) {
              session.setComment(c + ", " + comment);
            } else {
              session.setComment(comment);
            }
            break;
          } else if (session.getHours().getTime() > 0) {
            minutesToTransfer -= session.getHours().getTime();
            session.setHours(session.getHours().substract(session.getHours()));
            String c = session.getComment();
            if (c != null && c.length() > 0) {
              session.setComment(c + ", " + comment);
            } else {
              session.setComment(comment);
            }
          }
        }

        mLastReportModified = new Date();
      }
    };

    RealmHelper.write(writer);
  }

  /**
   * Code 2 is reported by isAuxiliry15 and code 1 by isAuxiliry30. Both count as auxiliary here.
   */
  public boolean isAuxiliry() {
    return ((meProfileMonth == 2) || (meProfileMonth == 1));
  }

  public boolean isProfileNone() {
    return meProfileMonth == 0;
  }

  public boolean isAuxiliry15() {
    return meProfileMonth == 2;
  }

  public boolean isAuxiliry30() {
    return meProfileMonth == 1;
  }

  public boolean isBethelite() {
    return meProfileMonth == 3;
  }

  public boolean hasBeenSent() {
    return mbHasBeenSent;
  }

  /**
   * Also stamps mLastMonthModified, so the sent flag travels with the profile when merge() runs.
   */
  public void setSent() {
      RealmHelper.Writer writer = new RealmHelper.Writer() {
        @Override
        public void write() {
          mbHasBeenSent = true;

          mLastMonthModified = new Date();
        }
      };

      RealmHelper.write(writer, isManaged());
  }

  /**
   * The daily list, the sent flag and the timestamps do not affect this test.
   */
  public boolean isMonthEmpty() {
    return (moMonthGoal.isSessionEmpty()
            && moMonthReport.isSessionEmpty()
            && meProfileMonth == 0
            && (mlstSchoolInfo == null || mlstSchoolInfo.size() == 0));
  }

  public boolean isMonthReportEmpty() {
    return moMonthReport.isSessionEmpty();
  }

  /**
   * Reads the binary layout in fixed order, assigning fields directly without a writer. Order:
   * total, daily list, report timestamp, goal flag and goal, goal timestamp, sent flag, month
   * timestamp, profile, school list, school timestamp. Errors are logged and rethrown.
   */
  public void loadFromDataStream(ObjectDataInputStream dis, int version) throws Exception {
    try {
      moMonthReport.loadFromFileObjectStream(dis, version);
      int iDailySize = dis.readInt();
      // A zero or negative daily count leaves the list null, while the school list below is always
      // created, even for a count of zero.
      if (iDailySize > 0) {
        mlstDailyItems = new RealmList<>();
        for (int i = 0; i < iDailySize; ++i) {
          ServiceSession os = new ServiceSession();
          os.loadFromFileObjectStream(dis, version);
          mlstDailyItems.add(os);
        }
      } else {
        mlstDailyItems = null;
      }
      // Version 17 and earlier hold a second session list, read only to advance the stream and
      // then discarded.
      if (version <= 17) {
        iDailySize = dis.readInt();
        if (iDailySize > 0) {
          for (int i = 0; i < iDailySize; ++i) {
            ServiceSession os = new ServiceSession();
            os.loadFromFileObjectStream(dis, version);
          }
        }
      }
      mLastReportModified = dis.readDate();
      // Those versions also hold an optional extra session behind a flag, likewise read and
      // dropped.
      if (version <= 17) {
        if (dis.readBoolean()) {
          ServiceSession os = new ServiceSession();
          os.loadFromFileObjectStream(dis, version);
        }
      }
      // The goal is present only when this flag is true; otherwise the goal already in the object
      // is kept.
      if (dis.readBoolean()) {
        moMonthGoal.loadFromFileObjectStream(dis, version);
      }
      mLastGoalModified = dis.readDate();
      mbHasBeenSent = dis.readBoolean();
      mLastMonthModified = dis.readDate();
      meProfileMonth = dis.readInt();

      int iSchoolItemSize = dis.readInt();
      mlstSchoolInfo = new RealmList<>();
      for (int i = 0; i < iSchoolItemSize; ++i) {
        SchoolInfoItem item = new SchoolInfoItem();
        item.loadFromDataStream(dis);
        mlstSchoolInfo.add(item);
      }
      mLastSchoolModified = dis.readDate();
    } catch (Exception e) {
      LogToSD.write("MonthReport.loadFromDataStream 1", e.getMessage());
      throw e;
    }
  }

  /**
   * Writes the month as a JSON object under key M. An empty session, a zero profile, a false sent
   * flag, a null timestamp or an empty list is omitted, and Id is always written.
   */
  public void saveToFileRaw(JsonGenerator jg) throws Exception {
    try {
      jg.writeObjectFieldStart("M");
      if (!moMonthReport.isSessionEmpty()) {
        jg.writeObjectFieldStart("RP");
        moMonthReport.saveToFileRaw(jg);
        jg.writeEndObject();
      }
      if (!moMonthGoal.isSessionEmpty()) {
        jg.writeObjectFieldStart("RG");
        moMonthGoal.saveToFileRaw(jg);
        jg.writeEndObject();
      }
      // Only the numeric ProfI key is ever written. The A, A30, A50 and Prof keys exist only on
      // the reading side.
      if (meProfileMonth != 0) {
        jg.writeNumberField("ProfI", meProfileMonth);
      }
      if (mbHasBeenSent) {
        jg.writeBooleanField("S", mbHasBeenSent);
      }
      if (mLastReportModified != null) {
        jg.writeNumberField("RM", mLastReportModified.getTime());
      }
      if (mLastGoalModified != null) {
        jg.writeNumberField("GM", mLastGoalModified.getTime());
      }
      if (mLastMonthModified != null) {
        jg.writeNumberField("MM", mLastMonthModified.getTime());
      }
      if (mLastSchoolModified != null) {
        jg.writeNumberField("SM", mLastSchoolModified.getTime());
      }
      if (mlstSchoolInfo != null && mlstSchoolInfo.size() > 0) {
        jg.writeObjectFieldStart("Sh");
        // Iteration holds the list's monitor, the same lock taken by the loader and by the
        // daily-list helpers below.
        synchronized (mlstSchoolInfo) {
          for (SchoolInfoItem item : mlstSchoolInfo) {
            item.saveToFileRaw(jg);
          }
        }
        jg.writeEndObject();
      }
      if (mlstDailyItems != null && mlstDailyItems.size() > 0) {
        jg.writeObjectFieldStart("Daily");
        synchronized (mlstDailyItems) {
          for (ServiceSession session : mlstDailyItems) {
            session.saveToFileRaw(jg);
          }
        }
        jg.writeEndObject();
      }
      jg.writeNumberField("Id", id);
      jg.writeEndObject();
    } catch (Exception e) {
      LogToSD.write("MonthReport.saveToFileRaw 1", e.getMessage());
      throw e;
    }
  }

  /**
   * Reads key by key until the object's end token. Any unknown key throws IllegalStateException,
   * which is logged and rethrown like any other Exception.
   */
  public void loadFromFileRaw(JsonParser jp, int iVersion) throws Exception {
    try {
      String curField = null;
      boolean bAux = false;
      boolean bReportFound = false;
      jp.nextToken(); // skip start object
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        curField = jp.getCurrentName();
        jp.nextToken(); // move to value
        if ("RP".equals(curField)) {
          jp.nextToken(); // skip start object
          moMonthReport.loadFromFileRaw(jp);
          jp.nextToken(); // skip end object
          bReportFound = true;
        } else if ("RG".equals(curField)) {
          jp.nextToken(); // skip start object
          moMonthGoal.loadFromFileRaw(jp);
          jp.nextToken(); // skip end object
        } else if ("A".equals(curField)) {
          if (jp.getBooleanValue()) {
            bAux = true;
          }
        } else if ("A30".equals(curField)) {
          meProfileMonth = 2;
        } else if ("Id".equals(curField)) {
          id = jp.getLongValue();
        } else if ("A50".equals(curField)) {
          meProfileMonth = 1;
        } else if ("Prof".equals(curField)) {
          // An unknown profile name raises AssertionError, which is an Error rather than an
          // Exception, so it skips the catch below without being logged.
          meProfileMonth = getMonthProfile(jp.getText());
        } else if ("ProfI".equals(curField)) {
          meProfileMonth = jp.getIntValue();
        } else if ("S".equals(curField)) {
          mbHasBeenSent = jp.getBooleanValue();
        } else if ("RM".equals(curField)) {
          mLastReportModified = new Date(jp.getLongValue());
        } else if ("GM".equals(curField)) {
          mLastGoalModified = new Date(jp.getLongValue());
        } else if ("MM".equals(curField)) {
          mLastMonthModified = new Date(jp.getLongValue());
        } else if ("SM".equals(curField)) {
          mLastSchoolModified = new Date(jp.getLongValue());
        } else if ("Sh".equals(curField)) {
          // An Sh block replaces any existing school items, deleting them from the Realm when this
          // object is managed.
          if (mlstSchoolInfo == null) {
            mlstSchoolInfo = new RealmList<>();
          } else {
            if (isManaged()) {
              mlstSchoolInfo.deleteAllFromRealm();
            } else {
              mlstSchoolInfo.clear();
            }
          }
          synchronized (mlstSchoolInfo) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              SchoolInfoItem item = new SchoolInfoItem();
              item.loadFromFileRaw(jp);
              mlstSchoolInfo.add(item);
            }
          }
        } else if ("Daily".equals(curField)) {
          // A Daily block likewise empties the current daily list before reading.
          if (mlstDailyItems == null) {
            mlstDailyItems = new RealmList<>();
          } else {
            if (isManaged()) {
              mlstDailyItems.deleteAllFromRealm();
            } else {
              mlstDailyItems.clear();
            }
          }
          synchronized (mlstDailyItems) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              ServiceSession session = new ServiceSession();
              session.loadFromFileRaw(jp);
              // Sessions with an already present timestamp are skipped
              boolean found = true;
              for (ServiceSession si : mlstDailyItems) {
                if (si.getDate().getTime() == session.getDate().getTime()) {
                  found = false;
                  break;
                }
              }
              // A session that was not skipped is added into the first entry that
              // SessionDateCompare ranks equal. Otherwise it is appended without re-sorting.
              if (found) {
                SessionDateCompare sdc = new SessionDateCompare();
                boolean added = true;
                for (ServiceSession si : mlstDailyItems) {
                  if (sdc.compare(si, session) == 0) {
                    si.add(session);
                    added = false;
                    break;
                  }
                }
                if (added) {
                  mlstDailyItems.add(session);
                }
              }
            }
          }
        } else if ("DailySync".equals(curField)) {
          // Legacy sync items are read and discarded
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            ServiceSession session = new ServiceSession();
            session.loadFromFileRaw(jp);
          }
        } else {
          throw new IllegalStateException("Unrecognized field '" + curField + "'!");
        }
      }
      // Without an RP block, the total's date falls back to the report timestamp.
      if (!bReportFound && mLastReportModified != null) {
        moMonthReport.setDate(mLastReportModified);
      }
      // The legacy A flag is applied after the loop and overrides any profile key. For example, a
      // goal of 52 hours gives profile 1, and 40 hours gives profile 2.
      if (bAux) {
        if ((moMonthGoal != null) && (moMonthGoal.getHours().getHours() >= 50)) {
          meProfileMonth = 1;
        } else {
          meProfileMonth = 2;
        }
      }

      // From version 18 on, a month without a nonzero Id is rejected.
      if (id == 0 && iVersion >= 18) {
        throw new RuntimeException();
      }
    } catch (Exception e) {
      LogToSD.write("MonthReport.loadFromFileRaw 1", e.getMessage());
      throw e;
    }
  }

  /**
   * Upgrades data read from an older format. The branches are exclusive, so data older than 11
   * gets only the timestamp backfill and not the date clamp.
   */
  void updateToNewVersion(int iVerOld, int iYear, int iMonth) {
    // Version 11
    if (iVerOld < 11) {
      // The report timestamp is taken from the first daily entry, or from the total's date when
      // there are no daily entries.
      if (mlstDailyItems != null && mLastReportModified == null && mlstDailyItems.size() > 0) {
        mLastReportModified = new Date(mlstDailyItems.get(0).getDate().getTime());
      } else if ((mlstDailyItems == null || mlstDailyItems.size() == 0) && mLastReportModified == null && moMonthReport != null) {
        mLastReportModified = new Date(moMonthReport.getDate().getTime());
      }
      if (mLastGoalModified == null && moMonthGoal != null && !moMonthGoal.isSessionEmpty()) {
        mLastGoalModified = new Date(moMonthGoal.getDate().getTime());
      }
      if (mLastMonthModified == null) {
        mLastMonthModified = new Date(moMonthReport.getDate().getTime());
      }
    } else if (iVerOld < 13) { // Version 13
      // iMonth is 1-based while Calendar.MONTH is 0-based, hence the minus one. For iMonth 3,
      // cStart is the first of March at midnight.
      Calendar cStart = Calendar.getInstance();
      Calendar cEnd = Calendar.getInstance();
      cStart.set(Calendar.YEAR, iYear);
      cStart.set(Calendar.MONTH, iMonth - 1);
      cStart.set(Calendar.DAY_OF_MONTH, 1);
      cStart.set(Calendar.HOUR_OF_DAY, 0);
      cStart.set(Calendar.MINUTE, 0);
      cStart.set(Calendar.SECOND, 0);
      cStart.set(Calendar.MILLISECOND, 0);
      cEnd.setTime(cStart.getTime());
      // Adding one month and then taking away one second gives the last second of the month,
      // whatever its length.
      cEnd.add(Calendar.MONTH, 1);
      cEnd.add(Calendar.SECOND, -1);

      // A total dated outside the month is moved to the month's last second, and the month
      // timestamp is bumped.
      if (moMonthReport != null && (moMonthReport.getDate().after(cEnd.getTime()) || moMonthReport.getDate().before(cStart.getTime()))) {
        moMonthReport.setDate(cEnd.getTime());
        mLastMonthModified = new Date();
      }
    }
  }

  /**
   * Ids must match, or RuntimeException is thrown. Each section is taken from report when its
   * timestamp there is later, or when only report has one. Equal timestamps keep the local data.
   * No writer is opened here, so changes to a managed object need an enclosing Realm transaction.
   */
  void merge(MonthReport report, Date reportSyncDate) {
    if (id != report.id) {
      throw new RuntimeException();
    }

    // Merge month data first
    if ((mLastMonthModified == null && report.mLastMonthModified != null) ||
            (mLastMonthModified != null && report.mLastMonthModified != null && mLastMonthModified.before(report.mLastMonthModified))) {
      mbHasBeenSent = report.mbHasBeenSent;
      meProfileMonth = report.meProfileMonth;
      mLastMonthModified = report.mLastMonthModified;
    }

    // Merge report (members moMonthReport, mLastReportModified and mlstDailyItems)
    if ((mLastReportModified == null && report.mLastReportModified != null) ||
            (mLastReportModified != null && report.mLastReportModified != null && mLastReportModified.before(report.mLastReportModified))) {
      // The total is copied. Daily entries are replaced only when report has some, and deleted
      // when report has none.
      moMonthReport.set(report.moMonthReport);
      mLastReportModified = report.mLastReportModified;
      if (report.mlstDailyItems != null && !report.mlstDailyItems.isEmpty()) {
        if (mlstDailyItems == null) {
          mlstDailyItems = new RealmList<>();
        }

        mlstDailyItems.deleteAllFromRealm();

        // The stored MonthReport with this id in the default Realm also has its daily entries
        // deleted. The instance is closed in finally even if the query fails.
        Realm realm = Realm.getDefaultInstance();
        try {
          MonthReport m = realm.where(MonthReport.class).equalTo("id", id).findFirst();
          if (m != null) {
            RealmList<ServiceSession> items = m.mlstDailyItems;
            items.deleteAllFromRealm();
          }
        } finally {
          realm.close();
        }

        // The report's own session objects are added. School items below, by contrast, are rebuilt
        // from their name and hours.
        mlstDailyItems.addAll(report.mlstDailyItems);
      } else if ((report.mlstDailyItems == null || report.mlstDailyItems.isEmpty()) && mlstDailyItems != null) {
        mlstDailyItems.deleteAllFromRealm();
      }
    }

    // Merge goal
    if ((mLastGoalModified == null && report.mLastGoalModified != null) ||
            (mLastGoalModified != null && report.mLastGoalModified != null && mLastGoalModified.before(report.mLastGoalModified))) {
      moMonthGoal.set(report.moMonthGoal);
      mLastGoalModified = report.mLastGoalModified;
    }

    // Merge school info
    if ((mLastSchoolModified == null && report.mLastSchoolModified != null) ||
            (mLastSchoolModified != null && report.mLastSchoolModified != null && mLastSchoolModified.before(report.mLastSchoolModified))) {
      // An empty or missing report list clears the local one. A non-null report list then replaces
      // the local items.
      if ((report.mlstSchoolInfo == null || report.mlstSchoolInfo.size() == 0) && mlstSchoolInfo != null) {
        mlstSchoolInfo.deleteAllFromRealm();
      }

      if (report.mlstSchoolInfo != null) {
        if (mlstSchoolInfo == null) {
          mlstSchoolInfo = new RealmList<>();
        } else {
          mlstSchoolInfo.deleteAllFromRealm();
        }

        for (SchoolInfoItem item : report.mlstSchoolInfo) {
          mlstSchoolInfo.add(new SchoolInfoItem(item.msName, item.miHours));
        }
      }
      mLastSchoolModified = report.mLastSchoolModified;
    }
  }

  /**
   * Removes at most one entry: the first one that SessionDateCompare ranks equal to session.
   */
  private void removeFromDailyList(final ServiceSession session) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        if (mlstDailyItems == null) {
          return;
        }

        SessionDateCompare c = new SessionDateCompare();
        synchronized (mlstDailyItems) {
          int index = -1;
          for (int i = 0; i < mlstDailyItems.size(); ++i) {
            if (c.compare(session, mlstDailyItems.get(i)) == 0) {
              index = i;
              break;
            }
          }
          if (index >= 0) {
            if (isManaged()) {
              mlstDailyItems.deleteFromRealm(index);
            } else {
              mlstDailyItems.remove(index);
            }
          }
        }
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  private void addToDailyList(final ServiceSession session) {
    RealmHelper.Writer writer = new RealmHelper.Writer() {
      @Override
      public void write() {
        // Only sessions dated after ServiceReportManager.getThreeLastMonthStartDate() are tracked
        // per day. Older ones affect only the total.
        Calendar cFirstDate = ServiceReportManager.getThreeLastMonthStartDate();
        Calendar cCurrentDate = Calendar.getInstance();
        cCurrentDate.setTime(session.getDate());
        if (cFirstDate.before(cCurrentDate)) {
          if (mlstDailyItems == null) {
            mlstDailyItems = new RealmList<>();
          }

          synchronized (mlstDailyItems) {
            boolean merged = false;
            for (ServiceSession s : mlstDailyItems) {
              // A session on the same calendar day as an existing entry is added into that entry.
              // Otherwise a new ServiceSession built from it is appended and the list is
              // re-sorted.
              if (isDateEqual(session.getDate(), s.getDate())) {
                s.add(session);
                merged = true;
                break;
              }
            }
            if (!merged) {
              mlstDailyItems.add(new ServiceSession(session));
              Collections.sort(mlstDailyItems, new SessionDateCompare());
            }
          }
        }
      }
    };

    RealmHelper.write(writer, isManaged());
  }

  /**
   * Compares year, month and day in the default Calendar's time zone, ignoring the time of day. So
   * 23:59 and 00:01 on the next day are different days.
   */
  private boolean isDateEqual(Date d1, Date d2) {
    Calendar c1 = Calendar.getInstance();
    c1.setTime(d1);
    int iYear1 = c1.get(Calendar.YEAR);
    int iMonth1 = c1.get(Calendar.MONTH);
    int iDay1 = c1.get(Calendar.DAY_OF_MONTH);
    c1.setTime(d2);
    int iYear2 = c1.get(Calendar.YEAR);
    int iMonth2 = c1.get(Calendar.MONTH);
    int iDay2 = c1.get(Calendar.DAY_OF_MONTH);
    return ((iYear1 == iYear2) && (iMonth1 == iMonth2) && (iDay1 == iDay2));
  }

}
