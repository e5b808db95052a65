/*
 * Fixed milestone kinds that turn into concrete deadlines. Each relative kind starts from the
 * current time in the default calendar and resolves to the last millisecond of today, this week,
 * this month or this year, while NONE and DATE yield null. getName looks up a translated label,
 * and toJson pairs that label with the constant name.
 */
package com.zensario.task.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

import java.sql.Timestamp;
import java.util.Calendar;

public enum MilestoneType{
  NONE,
  DATE,
  TODAY,
  THIS_WEEK,
  THIS_MONTH,
  THIS_YEAR;
  public final String getName(){
    // The key is built from the lowercased constant, so THIS_WEEK looks up label.this_week.
    return I18n.translate("label."+toString().toLowerCase());
  }
  public final Timestamp getEffectiveDueDate(){
    Calendar calendar;
    switch(this){
    case TODAY:
      calendar=Calendar.getInstance();
      setToEndOfDay(calendar);
      return new Timestamp(calendar.getTimeInMillis());
    case THIS_WEEK:
      calendar=Calendar.getInstance();
      // Picks the day before the locale's first weekday, which is the last day of the current
      // week: with Sunday (1) first, (1+5)%7+1 = 7 (Saturday); with Monday (2) first, (2+5)%7+1 =
      // 1 (Sunday).
      calendar.set(Calendar.DAY_OF_WEEK,((calendar.getFirstDayOfWeek()+5)%7)+1);
      setToEndOfDay(calendar);
      return new Timestamp(calendar.getTimeInMillis());
    case THIS_MONTH:
      calendar=Calendar.getInstance();
      calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      setToEndOfDay(calendar);
      return new Timestamp(calendar.getTimeInMillis());
    case THIS_YEAR:
      calendar=Calendar.getInstance();
      // MONTH is zero-based, so 11 is December.
      calendar.set(Calendar.MONTH,11);
      calendar.set(Calendar.DAY_OF_MONTH,31);
      setToEndOfDay(calendar);
      return new Timestamp(calendar.getTimeInMillis());
    }
    // NONE and DATE have no computed due date.
    return null;
  }
  private static void setToEndOfDay(Calendar calendar){
    calendar.set(Calendar.HOUR_OF_DAY,23);
    calendar.set(Calendar.MINUTE,59);
    calendar.set(Calendar.SECOND,59);
    calendar.set(Calendar.MILLISECOND,999);
  }
  public final JsonObject toJson(){
    JsonObject object=new JsonObject();
    object.putString("name",getName());
    object.putString("value",toString());
    return object;
  }
}
