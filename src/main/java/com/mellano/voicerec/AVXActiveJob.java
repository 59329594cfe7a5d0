/*
 * Runs one job on its own thread in the subsystem's thread group. A top-level instance records the
 * start time, builds an object by reflection from the job's class name, constructor signature and
 * comma separated parameter text, then stores the end time, the final status and the notify and
 * log flags on the job. The four-argument constructor makes a child instance that starts at once,
 * reads a stream to its end and buffers the text, choosing the buffer by whether the stream is the
 * parent's stdout stream. The built object is kept in result, and completeJob releases it when it
 * is an AVXMessage.
 */
package com.mellano.voicerec;

import java.io.BufferedInputStream;
import java.lang.reflect.Constructor;
import java.util.Date;

public class AVXActiveJob extends Thread
{
  /**
   * Set by createObject and read or replaced through AVXJob.getResult and setResult; completeJob
   * calls release on it when it is an AVXMessage.
   */
  Object result;
  BufferedInputStream stdoutStream = null;
  BufferedInputStream stderrStream = null;
  BufferedInputStream inputStream = null;
  /**
   * Filled by recordStart with today's date whose hours, minutes and seconds are zeroed;
   * millisSinceMidnight holds the time elapsed since that point.
   */
  Date midnight = null;
  long millisSinceMidnight = 0;
  StringBuffer outputBuffer;
  StringBuffer errorBuffer;
  AVXSubsystem subsystem;
  /**
   * A non-null parent marks this instance as a stream reader; run and appendOutput both branch on
   * it.
   */
  AVXActiveJob parentJob = null;
  /**
   * Set true by a child once readStream has returned.
   */
  boolean finished = false;
  /**
   * When true, run holds back completeJob until the subsystem manager reports ready.
   */
  boolean deferred = false;
  AVXJob job;
  AVXQuery query;
  AVXScheduler scheduler;


  /**
   * Does not start the thread, so the caller must call start; the thread is named after the job.
   */
  public AVXActiveJob(AVXSubsystem paramAVXSubsystem, AVXJob paramAVXJob)
  {
    super(paramAVXSubsystem.threadGroup, paramAVXJob.getJobName());
    this.subsystem = paramAVXSubsystem;
    this.job = paramAVXJob;
  }

  public AVXActiveJob(AVXSubsystem paramAVXSubsystem, AVXJob paramAVXJob, AVXActiveJob paramParentJob, BufferedInputStream paramInputStream)
  {
    // The name adds the stream's toString, so two readers of the same job get different thread
    // names.
    super(paramAVXSubsystem.threadGroup, paramAVXJob.getJobName() + paramInputStream.toString());
    this.subsystem = paramAVXSubsystem;
    this.job = paramAVXJob;
    this.parentJob = paramParentJob;
    this.inputStream = paramInputStream;
    // Starting here means run may begin before the caller has finished its own setup.
    start();
  }

  // Converts a textual parameter into a value of the given constructor parameter type.
  Object convertParameter(Class paramClass, String paramString)
  {
    try
    {
      // The literal text null gives null whatever the target type is.
      if (paramString.equals("null")) {
        return null;
      }
      String str = paramClass.getName();
      if ((str.equals("String")) || (str.equals("java.lang.String"))) {
        return paramString;
      }
      if (str.equals("int")) {
        // Empty text counts as zero here, so "" gives 0 and "42" gives 42; text that is not a
        // number throws, and the outer catch returns null.
        return Integer.valueOf(paramString.equals("") ? "0" : paramString);
      }
      if (str.equals("boolean")) {
        // Only the exact text true gives true, so "TRUE" or "1" gives false.
        return paramString.equals("true") ? Boolean.valueOf(true) : Boolean.valueOf(false);
      }
      if (str.equals("char")) {
        // Only the first character is kept; empty text throws, and the outer catch turns that into
        // null.
        return paramString.charAt(0);
      }
      if (str.equals("byte")) {
        // Unlike int, byte gets no empty-text default, so "" throws and the result is null.
        return new Byte(paramString);
      }
      // From here on, empty text becomes "0" for short, long, float and double, and also for the
      // one-argument constructor fallback below.
      if (paramString.equals("")) {
        paramString = "0";
      }
      if (str.equals("short")) {
        return new Short(paramString);
      }
      if (str.equals("long")) {
        return Long.valueOf(paramString);
      }
      if (str.equals("float")) {
        return Float.valueOf(paramString);
      }
      if (str.equals("double")) {
        return Double.valueOf(paramString);
      }
      // these names stand for the running objects themselves
      if (paramString.equals("AVXSubsystemMgr")) {
        return this.subsystem.mgr;
      }
      if (paramString.equals("AVXActiveJob")) {
        return this;
      }
      if (paramString.equals("AVXJob")) {
        return this.job;
      }
      // Other types are built by trying each public one-argument constructor with the text as its
      // argument, and the first that succeeds wins; null is returned when none does.
      Constructor[] arrayOfConstructor = paramClass.getConstructors();
      Object[] arrayOfObject = { paramString };
      for (int i = 0; i < arrayOfConstructor.length; i++)
      {
        if (arrayOfConstructor[i].getParameterTypes().length == 1)
        {
          try
          {
            // The Object array is spread as the argument list, so the constructor receives the
            // single string.
            return arrayOfConstructor[i].newInstance(arrayOfObject);
          }
          catch (Exception localException)
          {
            this.job.appendOutput("Failed to instantiate the Object with the given parameters.");
            this.job.appendOutput("Check the parameters and resubmit the job.");
            this.job.logException(localException);
          }
        }
      }
    }
    catch (Exception localException) {}
    return null;
  }

  // Turns a JVM type name into the form used in constructor signatures.
  public String getSimpleTypeName(String paramString)
  {
    // Examples: "[I" gives "int[]", "[Ljava.lang.String;" gives "java.lang.String[]" by dropping
    // the leading "[L" and trailing ";", and "[[Lx.Y;" gives "x.Y[][]".
    String str = paramString;
    try
    {
      if (paramString.indexOf("[[L") >= 0) {
        str = paramString.substring(3, paramString.length() - 1) + "[][]";
      } else if (paramString.indexOf("[I") >= 0) {
        str = "int[]";
      } else if (paramString.indexOf("[Z") >= 0) {
        str = "boolean[]";
      } else if (paramString.indexOf("[C") >= 0) {
        str = "char[]";
      } else if (paramString.indexOf("[B") >= 0) {
        str = "byte[]";
      } else if (paramString.indexOf("[") >= 0) {
        str = paramString.substring(2, paramString.length() - 1) + "[]";
      }
      // application classes are matched by their simple name
      if (str.startsWith("com.mellano"))
      {
        int i = str.lastIndexOf(".");
        if (i > 0) {
          return str.substring(i + 1);
        }
      }
      return str;
    }
    catch (Exception localException)
    {
      // The name worked out before the exception is logged and returned.
      BackgroundService.logger.log("Parm value: " + str);
      this.job.logException(localException);
      return str;
    }
  }

  /**
   * Maps the type name to a class, then returns the public constructor whose parameters, rendered
   * as "(" plus simple names joined by commas plus ")", equal the given signature exactly, for
   * example "(java.lang.String,int)" or "(AVXSubsystemMgr)". It returns null when nothing matches.
   */
  public Constructor findConstructor(String paramString1, String paramString2)
  {
    Constructor localConstructor = null;
    try
    {
      Class localClass = null;
      if (paramString1.equals("int")) {
        localClass = int.class;
      }
      if (paramString1.equals("boolean")) {
        localClass = boolean.class;
      }
      if (paramString1.equals("char")) {
        localClass = char.class;
      }
      if (paramString1.equals("byte")) {
        localClass = byte.class;
      }
      if (paramString1.equals("short")) {
        localClass = short.class;
      }
      if (paramString1.equals("long")) {
        localClass = long.class;
      }
      if (paramString1.equals("float")) {
        localClass = float.class;
      }
      if (paramString1.equals("double")) {
        localClass = double.class;
      }
      if (paramString1.equals("void")) {
        localClass = void.class;
      }
      // Only these four names map to application classes, with RecognitionService mapping to
      // VoiceRecognitionService; any other name leaves the class null, and the exception from
      // getConstructors is logged before null is returned.
      if (localClass == null)
      {
        if (paramString1.equals("AVXScheduler")) {
          localClass = AVXScheduler.class;
        }
        if (paramString1.equals("RecognitionService")) {
          localClass = VoiceRecognitionService.class;
        }
        if (paramString1.equals("AVXMessage")) {
          localClass = AVXMessage.class;
        }
        if (paramString1.equals("AVXStartProcess")) {
          localClass = AVXStartProcess.class;
        }
      }
      Constructor[] arrayOfConstructor = localClass.getConstructors();
      for (int i = 0; i < arrayOfConstructor.length; i++)
      {
        Class[] arrayOfClass = arrayOfConstructor[i].getParameterTypes();
        String str = "(";
        for (int j = 0; j < arrayOfClass.length; j++)
        {
          if (j > 0) {
            str = str + ",";
          }
          str = str + getSimpleTypeName(arrayOfClass[j].getName());
        }
        // The comparison has no spaces, which is why createObject strips them before calling.
        if ((str + ")").equals(paramString2)) {
          return arrayOfConstructor[i];
        }
      }
      return localConstructor;
    }
    catch (Exception localException)
    {
      this.job.logException(localException);
    }
    return localConstructor;
  }

  public void recordStart()
  {
    // Zeroing hours, minutes and seconds in local time keeps the milliseconds, so the elapsed
    // value is whole seconds; at 14:03:07.250 it is 14*3600000 + 3*60000 + 7*1000 = 50587000.
    Date localDate = new Date();
    long l = localDate.getTime();
    localDate.setHours(0);
    localDate.setMinutes(0);
    localDate.setSeconds(0);
    this.midnight = localDate;
    this.millisSinceMidnight = l - localDate.getTime();
    // Same value as millisSinceMidnight, stored on the job as its start time.
    long l2 = l - localDate.getTime();
    this.job.setStartDate(localDate);
    this.job.setStartTime(l2);
  }

  // The names the callers use for recordStart and completeJob
  public void setStartTimes() { recordStart(); }
  public void stop(boolean success) { completeJob(success); }

  public void completeJob(boolean paramBoolean)
  {
    // A job already marked failed (9) is treated as a failure whatever the caller passed.
    if (this.job.getJobStatus() == 9) {
      paramBoolean = false;
    }
    int i = 0;
    Date localDate = new Date();
    long l = localDate.getTime();
    localDate.setHours(0);
    localDate.setMinutes(0);
    localDate.setSeconds(0);
    l -= localDate.getTime();
    this.job.setEndDate(localDate);
    this.job.setEndTime(l);

    // The job leaves the subsystem before its status changes below.
    this.subsystem.removeJob(this.job);
    if (this.result instanceof AVXMessage)
      ((AVXMessage) this.result).release();

    // With a user set (0 or more), NotifyOn S matches success, F matches failure and B matches
    // both, and a match sets NotifyNow; otherwise, for example F on success or no user at all,
    // notifyPending is set instead.
    i = this.job.getNotifyUser();
    String str = this.job.getNotifyOn();
    if (i >= 0)
    {
      if (((str.equals("S")) || (str.equals("B"))) && (paramBoolean)) {
        this.job.setNotifyNow(true);
      } else if (((str.equals("F")) || (str.equals("B"))) && (!paramBoolean)) {
        this.job.setNotifyNow(true);
      } else
        this.job.notifyPending = true;
    }
    else
    {
      this.job.notifyPending = true;
    }

    str = this.job.getLogEvent();
    // LogEvent uses the same S, F and B letters; the default N never sets LogEventNow.
    if ((((str.equals("F")) || (str.equals("B"))) && (!paramBoolean)) || (((str.equals("S")) || (str.equals("B"))) && (paramBoolean)))
    {
      this.job.setLogEventNow(true);
    }

    if (paramBoolean)
    {
      // The status change succeeds only if AVXJob.transitionStatus allows it from the current
      // status, for example from active (2).
      this.job.transitionStatus(10);
    }
    else
    {
      this.job.appendOutput("Job failed");
      this.job.transitionStatus(9);
    }
  }

  public boolean createObject(String paramString1, String paramString2, String paramString3)
  {
    boolean bool = false;
    if ((paramString1 != null) && (!paramString1.equals("")))
    {
      if ((paramString2 != null) && (!paramString2.equals("")))
      {
        // Accepts signatures with or without parentheses and spaces, so "String, int" becomes
        // "(String,int)".
        if (!paramString2.startsWith("(")) {
          paramString2 = "(" + paramString2;
        }
        String str = (!paramString2.endsWith(")") ? paramString2 + ")" : paramString2).replace(" ", "");
        Constructor localConstructor = findConstructor(paramString1, str);
        if (localConstructor != null)
        {
          Class[] arrayOfClass = localConstructor.getParameterTypes();
          // Splits the parameter text into exactly as many values as the constructor takes.
          String[] arrayOfString = AVXJob.splitParameters(paramString3, arrayOfClass.length);
          Object[] arrayOfObject = new Object[arrayOfClass.length];
          for (int i = 0; i < arrayOfObject.length; i++) {
            arrayOfObject[i] = convertParameter(arrayOfClass[i], arrayOfString[i]);
          }
          try
          {
            this.result = localConstructor.newInstance(arrayOfObject);
            return true;
          }
          catch (Exception localException)
          {
            this.job.logException(localException);
            if (arrayOfObject.length > 0)
            {
              this.job.appendOutput("    with parameters:");
              for (int i = 0; i < arrayOfObject.length; i++) {
                this.job.appendOutput("       > " + arrayOfObject[i].toString());
              }
            }
            return bool;
          }
        }
        // Reached when no constructor matched the class name and signature.
        this.job.appendOutput("Unknown object: " + paramString1 + " constructor: " + str);
      }
      else
      {
        this.job.appendOutput("Constructor not defined");
      }
    }
    else
    {
      this.job.appendOutput("Class name not defined");
    }
    return bool;
  }

  public boolean executeObject(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    boolean bool = false;
    try
    {
      // Only object types C and CS do any work; every other type returns false.
      if ((paramString1.equals("C")) || (paramString1.equals("CS"))) {
        bool = createObject(paramString2, paramString3, paramString4);
      }
    }
    catch (Exception localException)
    {
      this.job.logException(localException);
    }
    return bool;
  }

  public void appendOutput(String paramString)
  {
    // Only child readers buffer text; a top-level instance ignores the call and writes through
    // job.appendOutput instead.
    if (this.parentJob != null)
    {
      // The stream is compared by identity with the parent's stdout stream, and any other stream
      // goes to the error buffer.
      if (this.inputStream == this.parentJob.stdoutStream)
      {
        if (this.outputBuffer == null) {
          this.outputBuffer = new StringBuffer();
        }
        this.outputBuffer.append(paramString);
      }
      else
      {
        if (this.errorBuffer == null) {
          this.errorBuffer = new StringBuffer();
        }
        this.errorBuffer.append(paramString);
      }
    }
  }

  public boolean execute()
  {
    return executeObject(this.job.getObjectType(), this.job.getObject(), this.job.getObjectConstructor(), this.job.getObjectParm());
  }

  // Reads the whole input stream and hands its text to appendOutput.
  public void readStream()
  {
    // Reads one byte at a time and casts each byte to a char, so no charset decoding is done.
    char[] arrayOfChar = new char[128];
    int remaining = arrayOfChar.length;
    try
    {
      int read = this.inputStream.read();
      int count = 0;
      while (read > -1)
      {
        // The array grows by 128 when full: after 128 characters the next byte drives remaining to
        // -1, a 256-slot array is made and remaining becomes 127.
        if (--remaining < 0)
        {
          char[] larger = new char[count + 128];
          remaining = larger.length - count - 1;
          System.arraycopy(arrayOfChar, 0, larger, 0, count);
          arrayOfChar = larger;
        }
        arrayOfChar[count++] = (char) read;
        read = this.inputStream.read();
      }
      if (count > 0) {
        appendOutput(String.copyValueOf(arrayOfChar, 0, count));
      }
      this.inputStream.close();
    }
    catch (Exception localException)
    {
      this.job.logException(localException);
    }
  }

  @Override
  public void run()
  {
    // With bypassJobs set, the job is marked successful without running anything.
    if (BackgroundService.bypassJobs)
    {
      completeJob(true);
    }
    else
    {
      try
      {
        if (this.parentJob == null)
        {
          recordStart();
          boolean success = execute();
          // Types S and CS are not completed on this path.
          if ((this.job != null) && (!this.job.getObjectType().equals("S")) && (!this.job.getObjectType().equals("CS")))
          {
            // Deferred jobs hold their completion, checking every five seconds.
            if ((this.deferred) || (this.job.getObjectType().equals("S")))
            {
              // wait until the subsystem manager is ready
              while (!this.subsystem.mgr.ready)
              {
                try
                {
                  Thread.sleep(5000L);
                }
                catch (Exception localException) {}
              }
            }
            completeJob(success);
          }
        }
        else
        {
          // Child path: drain the stream, then flag it finished for whoever polls.
          readStream();
          this.finished = true;
        }
      }
      catch (Exception localException)
      {
        // An exception on either path, including a child reading a stream, marks the job failed.
        if (this.job != null)
        {
          this.job.appendOutput("Exception occurred:");
          this.job.logException(localException);
          completeJob(false);
        }
      }
    }
  }
}
