/*
 * Takes Course elements that hold Student elements and writes each student's score for the calling
 * teacher, as one SQL statement per student, run together as a batch inside one transaction. The
 * teacher's courses and their school year and semester are loaded first, and Configuration reads
 * the system default term. A course is refused unless it belongs to the teacher and its term
 * string equals the default. Each student must be on that course's roster. A Student with a child
 * element uses the extension template. The summed affected-row count is returned as EffectRows.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetCourseScoreWithExtension extends DocumentService {
    public static final String DateTimePattern = "yyyy/MM/dd HH:mm:ss";
    
    @Override
    public void execute()
    {
        Connection conn = null;
        try
        {
            conn = newDefaultConnection();
            XmlHelper hlpreq = new XmlHelper(request.getContent());
            // A missing or non-numeric TeacherID property makes parseInt throw
            // NumberFormatException, which the generic catch reports as code 3.
            int teacher_id = Integer.parseInt(userInfo.getProperties().getProperty("TeacherID"));
            List<Element> courses = hlpreq.getElements("Course");
            // With auto-commit off, every update stays uncommitted until the single commit after
            // the batch, so a refusal part-way through the request commits nothing.
            conn.setAutoCommit(false);
            // Values are "schoolYear:semester" strings, the same format
            // Configuration.getSchoolYearSemester builds, so the two can be compared with equals.
            Map<Integer, String> validCourse = getValidCourses(conn, teacher_id);
            boolean executeRequired = false;
            Statement statements = conn.createStatement();
            // Templates are filled by plain text replacement of @CourseID, @StudentID and @Score,
            // and also @Extension in the second one; replace substitutes every occurrence.
            String template = resources.get("UpdateCourseScore").getTextContent();
            String templateWithExt = resources.get("UpdateCourseScoreWithExtension").getTextContent();
            Configuration config = new Configuration(teacher_id, conn);
            
            for (Element eachCourse : courses)
            {
                XmlHelper hlpCourse = new XmlHelper(eachCourse);
                int courseId = getInteger(hlpCourse.getAttribute("CourseID"));
                // The roster is keyed by student id, and only key membership is checked below.
                Map<Integer, Integer> validStus = getValidStudentID(teacher_id, courseId, conn);

                // 是否有授權此課程。
                if (!validCourse.containsKey(courseId)) {
                    throw new DSAServiceException(this, "6", "您未被授權上傳此課程成績。(" + courseId + ")");
                }

                // 是否符合輸入時間。
                if(!config.getSchoolYearSemester().equals(validCourse.get(courseId)))
			    {
                    throw new DSAServiceException(this, "10", "成績輸入開放時間已超過。");
			    }
                
                for (Element elmScore : hlpCourse.getElements("Student"))
                {
                    XmlHelper hlpStudent = new XmlHelper(elmScore);
                    
                    // 是否為授權之學生。
                    int studentId = getInteger(hlpStudent.getAttribute("StudentID"));
                    if (!validStus.containsKey(studentId)) {
                        throw new DSAServiceException(this, "7", "此學生非您課程的學生。(" + studentId + ")");
                    }
                    
                    // Only an element child counts, so a Student that is empty or holds only text
                    // uses the plain template.
                    Element objext = GetFirstElementChild(elmScore);
                    String result = (objext == null) ? template : templateWithExt; 
                    
                    result = result.replace("@CourseID", String.valueOf(courseId));
                    result = result.replace("@StudentID", String.valueOf(studentId));
                    String strScore = hlpStudent.getAttribute("Score");
                    // An empty Score attribute writes SQL null into the statement instead of a
                    // number.
                    if (strScore.equalsIgnoreCase(""))
                    {
                        result = result.replace("@Score", "null");
                    }
                    else
                    {
                        // Example: "85.5" is written as 85.5 and "90" as 90.0; non-numeric text
                        // fails with code 5.
                        float score = getFloat(strScore);
                        result = result.replace("@Score", String.valueOf(score));
                    }
                    // 延伸資料最後才替換，其中的文字不再被替換。
                    if(objext != null)
                    {
                        // 跳脫單引號，避免破壞 SQL 字串。
                        String extension = GetInnerXml(objext).replace("'", "''");
                        result = result.replace("@Extension", extension);
                    }                            
                    
                    statements.addBatch(result);
                    executeRequired = true;
                }
            }
            
            XmlHelper rsp = new XmlHelper("Response");
            if (executeRequired)                      
            {
                // Example: counts of [1, 1, 0] give EffectRows 2.
                int[] counts = statements.executeBatch();
                int sum = 0;
                for (int count : counts) {
                    sum += count;
                }
                // EffectRows is added only when statements ran, so a request with no students
                // returns a bare Response element.
                rsp.addElement(".", "EffectRows", String.valueOf(sum));
            }            
			response.setContent(rsp.getBaseXml());
            conn.commit();
            conn.close();
            return;
        }
        catch (BatchUpdateException ex)
        {
            // Caught before SQLException because it is a subclass; the message of the chained next
            // exception is used when one exists.
            throw new DSAServiceException(this.getClass().getName(), "5",
                    (ex.getNextException() == null ? ex : ex.getNextException()).getMessage(), ex);
        }
        catch (SQLException ex)
        {
            throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
        }
        catch (ClassNotFoundException ex)
        {
            throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
        }
        catch (DSAServiceException ex)
        {
            // Rethrown as is so its own code, such as 6, 7 or 10, is not wrapped as code 3.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
        }
        finally
        {
            if(conn != null)
            {
                // On the success path the connection is already closed, and JDBC makes a second
                // close a no-op.
                try{ conn.close(); } catch (SQLException ex) { }
            }
        }
    }
    
    /**
     * Any parse failure, including null input, becomes code 4 and the message shows the bad value.
     */
    private int getInteger(String input)
    {
        try
        {
            return Integer.parseInt(input);
        }
        catch (Exception ex)
        {
            throw new DSAServiceException(this, "4", "此資料不是數字。(" + input + ")", ex);
        }
    }
    
    private float getFloat(String input)
    {
        try
        {
            return Float.parseFloat(input);
        }
        catch (Exception ex)
        {
            throw new DSAServiceException(this, "5", "此資料不是數字。(" + input + ")", ex);
        }
    }
    
    private Element GetFirstElementChild(Element each)
    {
        if(each == null)
        {
            return null;
        }
        
        for(int i = 0; i < each.getChildNodes().getLength(); i++)
        {
            Node child = each.getChildNodes().item(i);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                return ((Element)child);
            }
        }
        
        return null;
    }
    
    /**
     * Concatenates the serialized element children and the text of CDATA sections; plain text and
     * comment nodes are dropped, so for a child holding "abc", element A and CDATA "x", the result
     * is A serialized followed by "x".
     */
    private String GetInnerXml(Element each)
    {
        StringBuilder builder = new StringBuilder();
        if(each == null)
        {
            return "";
        }
        
        for(int i = 0; i < each.getChildNodes().getLength(); i++)
        {
            Node child = each.getChildNodes().item(i);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                builder.append(XmlHelper.convertToString((Element)child));
            }
            else if(child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                builder.append(child.getTextContent());
            }
        }        
        
        return builder.toString();
    }   
    
	/**
	 * QueryTeacherCourse takes the teacher id as parameter 1 and must return the columns id,
	 * school_year and semester; if a course id repeats, the last row wins.
	 */
	private Map<Integer, String> getValidCourses(Connection conn, int teacherID)
	throws Exception
	{
	    PreparedStatement cmd = conn.prepareStatement(resources.get("QueryTeacherCourse").getTextContent());
		cmd.setInt(1, teacherID);
		
		ResultSet result = cmd.executeQuery();
		
		Map<Integer, String> map = new HashMap<Integer, String>();
		
		while(result.next())
		{
			map.put(result.getInt("id"), result.getString("school_year")+":"+ result.getString("semester"));
		}
		
		return map;
    }
    
    /**
     * QueryCourseStudent takes the teacher id then the course id, and must return the columns
     * StudentID and SCAttendID.
     */
    private Map<Integer, Integer> getValidStudentID(int teacherId, int courseId, Connection conn)
    throws Exception
    {
        PreparedStatement cmd = conn.prepareStatement(resources.get("QueryCourseStudent").getTextContent());
        cmd.setInt(1, teacherId);
        cmd.setInt(2, courseId);
        
        ResultSet result = cmd.executeQuery();
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        
        while(result.next())
        {
            map.put(result.getInt("StudentID"), result.getInt("SCAttendID"));
        }
        
        return map;
    }
    
    /**
     * Reads the default term from the first row of QueryDefaultSemester, whose content column is
     * XML with DefaultSchoolYear and DefaultSemester. If no row comes back the result is code 9,
     * and non-numeric values end up as code 3.
     */
    private class Configuration
	{
	    private int _default_schoolyear;
	    private int _default_semester;
	    
	    public Configuration(int teacherID, Connection conn)
	    throws SQLException, ParseException
	    {
	        Statement cmd = conn.createStatement();
	        ResultSet result = cmd.executeQuery(resources.get("QueryDefaultSemester").getTextContent());
	        
	        if(result.next())
	        {
                XmlHelper hlpSemester = new XmlHelper(XmlHelper.parseXml(result.getString("content")));
                _default_schoolyear = Integer.parseInt(hlpSemester.getElementText("DefaultSchoolYear"));
                _default_semester = Integer.parseInt(hlpSemester.getElementText("DefaultSemester"));
                
                result.close();
	        }
	        else
	        {
	            throw new DSAServiceException(this, "9", "取得系統預設學年度學期錯誤。");
	        }
	    }
	    
	    public int getSchoolYear()
	    {
	        return _default_schoolyear;
	    }
	    
	    public int getSemester()
	    {
	        return _default_semester;
	    }
	    
	    public String getSchoolYearSemester()
	    {
	        return getSchoolYear() + ":" + getSemester();
	    }
	}
}
