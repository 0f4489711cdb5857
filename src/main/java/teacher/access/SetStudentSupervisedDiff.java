/*
 * Validates one teacher's upload of per-student moral score differences and writes them to
 * sems_moral_score in a single transaction. MoralConfig supplies the current school year and
 * semester, the input window and the allowed rating range. CurrentDifferenceList and
 * StudentValidList supply the students that already have a row and the students this teacher may
 * change. UpdateDifferenceRequest turns each SupervisedDiff element into an UpdateDifferenceInfo.
 * execute then picks update or insert per student, batches the prepared statements, runs them,
 * reports the summed row counts and commits. Failures become DSAServiceException codes, and the
 * connection is closed in every case.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Import supervised difference from user(teacher) importing.
 * A import xml is like,
 * 一次只負責一個授課教師所有學生的德行成績資料。
 * <Request>
 *   <SupervisedDiff StudentID="">
 *     <Difference>-5</Difference> 
 *     <Comment>參加某某事件，表現不佳。</Comment>
 *     <TextScore><Content>A</Content></TextScore>
 *     <TextScore><TextScore>A</TextScore></TextScore>
 *   </SupervisedDiff>
 *   <SupervisedDiff StudentID="">
 *     <Difference>5</Difference> 
 *   </SupervisedDiff>
 * </Request>
 */
public class SetStudentSupervisedDiff extends DocumentService
{
    /**
     * Used both to parse StartTime and EndTime from the config and to format times in the
     * closed-window error, so the config text must use this exact minute-precision, 24-hour
     * layout.
     */
    public static final String DateTimePattern = "yyyy/MM/dd HH:mm";
    
    public void execute()
    {
        Connection conn = null;
        try
        {
            conn = newDefaultConnection();
            // A missing or non-numeric TeacherID fails here with NumberFormatException, which the
            // generic handler reports as code 3.
            int teacher_id = Integer.parseInt(userInfo.getProperties().getProperty("TeacherID"));
	        // Auto-commit is turned off before any query, so the config reads and every later
	        // write share one transaction.
	        conn.setAutoCommit(false);
	        
            // Get MoralConfig
            MoralConfig config = new MoralConfig(conn);
            Calendar current = Calendar.getInstance();
            Date cd = current.getTime();
            // MoralConfig leaves a bound null when its config text is empty; either null bound
            // means the window is closed.
            if (config.getStartTime() == null || config.getEndTime() == null)
                throw new DSAServiceException(this, "8", "目前並未開放輸入資料。(1)");
            // Both comparisons are strict, so a request made exactly at the start or end instant
            // is rejected.
            if (!(cd.after(config.getStartTime()) && cd.before(config.getEndTime())))
                throw new DSAServiceException(this, "8", String.format("目前並未開放輸入資料(Start:%s)(End:%s)(Now:%s)。(2)", 
                        getDateFormater().format(config.getStartTime()), getDateFormater().format(config.getEndTime()), getDateFormater().format(cd)));

            // Get existed differences
            CurrentDifferenceList existsDifferences = new CurrentDifferenceList(conn, config, teacher_id);
            // Get valid students.
            StudentValidList validStudents = new StudentValidList(conn, teacher_id);
            // Get import difference request from user input.
            UpdateDifferenceRequest updateDifferences = new UpdateDifferenceRequest(request.getContent(), config);

            XmlHelper rsp = new XmlHelper("Response");
            boolean executeRequired = false;
            List<PreparedStatement> commands = new ArrayList<PreparedStatement>();
            // Every record is checked before any SQL runs, so one unauthorised student aborts the
            // whole upload with nothing executed.
            for (UpdateDifferenceInfo each : updateDifferences)
            {
                // 驗證此學生是否為使用者的班級學生。沒有監督權就不能更動資料。
                if (!validStudents.contains(each.getStudentID()))
                    throw new DSAServiceException(this, "9", "此學生並不是您班級的學生(學生編號：" + each.getStudentID() + ")。");
                // 判斷此資料是否已存在。如果已存在，則是修改，否則新增。
                String sql;
                // Existing rows are updated in place, matched by school year, semester and
                // student; other students get a new row.
                if (existsDifferences.contains(each.getStudentID()))
                    sql = each.generateUpdateStatement();
                else
                    sql = each.generateInsertStatement();
                // An empty string means the element carried no fields, for example a
                // SupervisedDiff with only StudentID, so no statement is prepared for it.
                if (!sql.equals(""))
                {
                    // Each record gets its own statement with one batch entry, because the SQL
                    // text depends on which fields it has and which of them are null.
                    PreparedStatement cmd = conn.prepareStatement(sql);
                    each.bindValues(cmd);
                    cmd.addBatch();
                    commands.add(cmd);
                }
                // This is set even when the statement was skipped, so a request made only of empty
                // records still reports EffectRows as 0; a request with no records reports no
                // EffectRows at all.
                executeRequired = true;
            }
            
            // All batches run inside the transaction opened by setAutoCommit(false). Nothing is
            // committed unless every batch and the response building succeed; closing the
            // connection drops the rest.
            if (executeRequired)
            {
                int sum = 0;
                for (PreparedStatement cmd : commands)
                {
                    // Each batch holds one statement, so counts normally has one entry, which is
                    // added to the running total.
                    int[] counts = cmd.executeBatch();
                    for(int count : counts)
                        sum += count;
                }
                rsp.addElement(".", "EffectRows", String.valueOf(sum));
            }
            
            // The response is built before the commit, so a commit failure still surfaces as an
            // SQLException with code 1.
            response.setContent(rsp.getBaseXml());
            conn.commit();
        }
        catch (BatchUpdateException ex)
        {
            // Error code 5 reports the driver's chained exception message rather than the batch
            // wrapper's, when the driver chains one.
            throw new DSAServiceException(this.getClass().getName(), "5",
                    (ex.getNextException() == null ? ex : ex.getNextException()).getMessage(), ex);
        }
        catch(SQLException ex)
        {
            // BatchUpdateException extends SQLException, so its handler has to come first or this
            // one would swallow it with code 1.
            throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
        }
        catch (DSAServiceException ex)
        {
            // Rethrown unchanged so the specific codes raised above (4, 6, 7, 8, 9) reach the
            // caller instead of being rewrapped as code 3.
            throw ex;
        }
        catch (Exception ex)
        {
            // Covers things such as a non-numeric StudentID or Difference, which fail with
            // NumberFormatException.
            throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
        }
        finally
        {
            ConnectionUtil.closeConnection(conn);
        }
    }
    
    private static DateFormat getDateFormater()
    {
        // A new instance is made on each call because SimpleDateFormat keeps mutable parsing state
        // and is not safe to share between threads.
        return new SimpleDateFormat(DateTimePattern);
    }
    

    /**
     * Read once per request, before anything else, so every record is judged against the same
     * semester, window and range.
     */
    private class MoralConfig
    {
        private int _school_year;
        private int _semester;
        private Date _start_time;
        private Date _end_time;
        private float _rating_range;        
        
        public MoralConfig(Connection dbconn) throws SQLException, DSAServiceException
        {
            Statement cmd = dbconn.createStatement();
            Statement cmdSemester = dbconn.createStatement();
            ResultSet setConfig = cmd.executeQuery(resources.get("MoralConfig").getTextContent());
            ResultSet setSemester = cmdSemester.executeQuery(resources.get("SemesterConfig").getTextContent());
            // Only the first row of each query is read; if a query returns no rows, getString
            // fails with an SQLException and the request ends with code 1.
            setConfig.next();
            setSemester.next();
            
            XmlHelper xhConfig = new XmlHelper(XmlHelper.parseXml(setConfig.getString("content")));
            XmlHelper xhSemester = new XmlHelper(XmlHelper.parseXml(setSemester.getString("content")));
            
            setConfig.close();
            setSemester.close();
            
            // The rating range comes from a separate resource query with its own fallbacks, so
            // problems there never produce code 4.
            initializeRatingRange(dbconn);
            try
            {
	            // Any parse failure in this block, such as a non-numeric year or a time not
	            // matching DateTimePattern, becomes code 4.
	            _school_year = Integer.parseInt(xhSemester.getElementText("DefaultSchoolYear"));
	            _semester = Integer.parseInt(xhSemester.getElementText("DefaultSemester"));
	            
	            DateFormat format = getDateFormater();
	            // Empty text leaves the bound null, which execute treats as input not being open.
	            if (!xhConfig.getElementText("StartTime").equals(""))
	                _start_time = format.parse(xhConfig.getElementText("StartTime"));
	            if (!xhConfig.getElementText("EndTime").equals(""))
	                _end_time = format.parse(xhConfig.getElementText("EndTime"));
            }
            catch (Exception ex)
            {
                throw new DSAServiceException(this, "4", "目前無法上傳資料。", ex);
            }
        }
        
        private void initializeRatingRange(Connection dbconn) throws SQLException
        {
            Statement cmd = dbconn.createStatement();
            ResultSet setConfig = cmd.executeQuery(resources.get("MoralConfig2").getTextContent());
            setConfig.next();
            
            XmlHelper xhConfig = new XmlHelper(XmlHelper.parseXml(setConfig.getString("content")));
            
            setConfig.close();
            
            try
            {
            	Element elm=xhConfig.getElement("TeacherAppraise");
            	// When TeacherAppraise is absent the range defaults to 100, so differences from
            	// -100 to 100 are accepted.
            	if(elm==null)
            		_rating_range =100.0f;
            	else
            		_rating_range = Float.parseFloat(elm.getAttribute("Range"));
            }
            catch (Exception ex)
            {
                // An unparsable Range attribute, such as an empty one, falls back to 0. With a
                // range of 0, a difference of 0 passes and 0.5 is rejected.
                _rating_range = 0f;
            }
        }
        
        public int getSchoolYear() { return _school_year; }
        public int getSemester() { return _semester; }
        public Date getStartTime() { return _start_time; }
        public Date getEndTime() { return _end_time; }
        public float getRatingRange() { return _rating_range; }
    }
    
    private class CurrentDifferenceList
    {
        Set<Integer> _differences;
        
        public CurrentDifferenceList(Connection dbconn, MoralConfig config, int teacherId) throws SQLException, DSAServiceException
        {
            // Parameters are bound in this order: school year, semester, teacher id.
            PreparedStatement cmd = dbconn.prepareStatement(resources.get("CurrentDiffList").getTextContent());
            cmd.setInt(1, config.getSchoolYear());
            cmd.setInt(2, config.getSemester());
            cmd.setInt(3, teacherId);
            ResultSet setDifferences = cmd.executeQuery();
            
            _differences = new HashSet<Integer>();
                
            while (setDifferences.next())
            {
            	int student_id=setDifferences.getInt("RefStudentID");
            	// Two rows for one student in a semester abort the request with code 6, because
            	// the update's where clause (year, semester, student) would hit both rows.
            	if(_differences.contains(student_id))
            		throw new DSAServiceException(this, "6", "資料狀態不正確，學生編號："+student_id+"，在同一學期有兩筆德行加減分成績。");
                _differences.add(setDifferences.getInt("RefStudentID"));
            }
            
            setDifferences.close();
        }
        
        public boolean contains(int studentId)
        {
            return _differences.contains(studentId);
        }
    }
    
    private class StudentValidList
    {
        Set<Integer> _students;
        
        public StudentValidList(Connection dbconn, int teacherId) throws SQLException, DSAServiceException
        {
            // Holds the students returned for this teacher; membership is the only check execute
            // makes before allowing a write.
            PreparedStatement cmd = dbconn.prepareStatement(resources.get("ValidStudents").getTextContent());
            cmd.setInt(1, teacherId);
            ResultSet rsStudents = cmd.executeQuery();
            
            _students = new HashSet<Integer>();
                
            while (rsStudents.next())
                _students.add(rsStudents.getInt("RefStudentID"));
            
            rsStudents.close();
        }
        
        public boolean contains(int studentId)
        {
            return _students.contains(studentId);
        }
    }

    private class UpdateDifferenceInfo
    {
        /**
         * Maps a column name to its raw text, with the literal "null" meaning store SQL null. The
         * generate methods and bindValues all iterate this same unchanged HashMap, so placeholders
         * and bound values come out in the same order.
         */
        private Map<String, String> _fields = new HashMap<String, String>();
        private int _student_id;
        
        private MoralConfig _config;
        
        public UpdateDifferenceInfo(Element difference, MoralConfig config)
        {
            _config = config;
            
            float ratingRange = _config.getRatingRange();
            XmlHelper xhDiff = new XmlHelper((Element)difference.cloneNode(true));
            
            // Put StudentID
            _student_id = Integer.parseInt(xhDiff.getAttribute("StudentID"));
            // Put Difference
            if (xhDiff.hasElement("Difference"))
            {
                // A blank Difference is stored as the "null" marker, which writes SQL null to
                // sb_diff instead of leaving it unchanged.
                String strScore = xhDiff.getElementText("Difference").trim();
                if (strScore.equals(""))
                	_fields.put("sb_diff", "null");
                else
                {
	                float diffScore = Float.parseFloat(strScore);
	                // The bounds are inclusive: with a range of 5, both 5 and -5 pass while 5.5
	                // and -5.5 fail with code 7.
	                if (diffScore > ratingRange || diffScore < ratingRange * -1f)
	                    throw new DSAServiceException(this, "7", "加減分超過允許範圍(正負 " + ratingRange + " 分)(學生系統編號：" + _student_id + "。");
	                // String.valueOf turns input such as "-5" into "-5.0", which bindValues parses
	                // back to a float.
	                _fields.put("sb_diff", String.valueOf(diffScore));
                }
            }
            // Put Comment
            if (xhDiff.hasElement("Comment"))
                _fields.put("sb_comment", xhDiff.getElementText("Comment"));
            // Put TextScore
            if (xhDiff.hasElement("TextScore"))
            {
                // Content is preferred and the nested TextScore form is the fallback, covering
                // both shapes shown in the class comment. When neither exists, text_score is left
                // out.
                Element elm=xhDiff.getElement("TextScore/Content");
                if(elm==null)
                    elm=xhDiff.getElement("TextScore/TextScore");
                
                if (elm != null)
                    _fields.put("text_score", XmlHelper.convertToString(elm));
            }
        }
        
        public int getStudentID()
        {
            return _student_id;
        }
        
        public String generateUpdateStatement()
        {
            // An empty map returns the empty string that execute uses to skip the record.
            if (_fields.size() <= 0)
                return "";
            
            StringBuilder builder = new StringBuilder();
            builder.append("update sems_moral_score set ");
            for (Map.Entry<String, String> each : _fields.entrySet())
            {
                builder.append(each.getKey() + "=");
                builder.append(getSqlValue(each.getValue()) + ",");
            }
            // Strips the trailing comma after the last assignment; this is safe because the map is
            // known to be non-empty.
            builder.deleteCharAt(builder.length() - 1);
            
            // The key values are integers from the config and the parsed StudentID, so they are
            // appended directly rather than bound.
            builder.append(" where school_year=" + _config.getSchoolYear());
            builder.append(" and semester=" + _config.getSemester());
            builder.append(" and ref_student_id=" + getStudentID());
            builder.append(";\n");
            
            return builder.toString();
        }

        public String generateInsertStatement()
        {
            if (_fields.size() <= 0)
                return "";
            
            StringBuilder statement = new StringBuilder();
            StringBuilder fields = new StringBuilder();
            StringBuilder values = new StringBuilder();
            
            // Key columns come first and are written literally, so placeholder numbering in
            // bindValues starts with the first map field. For example, {sb_diff:"-5.0"} gives
            // values(year,semester,student,?).
            fields.append("school_year,semester,ref_student_id,");
            values.append(_config.getSchoolYear() + ",");
            values.append(_config.getSemester() + ",");
            values.append(getStudentID() + ",");
            for (Map.Entry<String, String> each : _fields.entrySet())
            {
                fields.append(each.getKey() + ",");
                values.append(getSqlValue(each.getValue()) + ",");
            }
            fields.deleteCharAt(fields.length() - 1);
            values.deleteCharAt(values.length() - 1);
            
            statement.append("insert into sems_moral_score(");
            statement.append(fields + ") ");
            statement.append("values(" + values + ");\n");

            return statement.toString();
        }
        
        private String getSqlValue(String value)
        {
            // Empty or "null" values become the SQL literal null with no placeholder. Thus
            // {sb_diff:"null", sb_comment:"late"} yields "sb_diff=null,sb_comment=?".
            if (value.equals("") || value.equals("null"))
                return "null";
            // Values are bound as statement parameters.
            return "?";
        }
        
        private void bindValues(PreparedStatement cmd) throws SQLException
        {
            // JDBC parameters start at 1, and the index advances only for values that got a "?".
            // This mirrors getSqlValue, so in the example above "late" binds to parameter 1.
            int index = 1;
            for (Map.Entry<String, String> each : _fields.entrySet())
            {
                String value = each.getValue();
                if (value.equals("") || value.equals("null"))
                    continue;
                // sb_diff is bound as a float and every other column as a string.
                if (each.getKey().equals("sb_diff"))
                    cmd.setFloat(index++, Float.parseFloat(value));
                else
                    cmd.setString(index++, value);
            }
        }
    }
    
    private class UpdateDifferenceRequest implements Iterable<UpdateDifferenceInfo>
    {
        private List<UpdateDifferenceInfo> _records = new ArrayList<UpdateDifferenceInfo>();
        
        /**
         * Every record is parsed here, before student checks or SQL, so a range error or bad
         * StudentID in any element rejects the whole request.
         */
        public UpdateDifferenceRequest(Element diffRecords, MoralConfig config)
        {
            XmlHelper xhRequest = new XmlHelper(diffRecords);
            
            for (Element each : xhRequest.getElements("SupervisedDiff"))
                _records.add(new UpdateDifferenceInfo(each, config));
        }
        
        public List<UpdateDifferenceInfo> getUpdateDifferences()
        {
            // Returns the internal list itself rather than a copy.
            return _records;
        }

        /**
         * Lets execute walk the records with a for-each loop, in document order.
         */
        @Override
        public Iterator<UpdateDifferenceInfo> iterator()
        {
            return _records.iterator();
        }
    }
}
