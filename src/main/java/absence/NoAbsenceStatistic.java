/*
 * Lists the active students of the requested classes who have no absence of a type that counts
 * against perfect attendance. The absence-type table from the list row 假別對照表 becomes a
 * SubtractRuleCollection, whose isEffect flag says whether a type counts. A left outer join keeps
 * students who have no attendance rows. Each student's StudentInfo starts out absence-free and is
 * cleared the first time a counting type appears in any detail. Students still marked absence-free
 * are emitted in query order, followed by the timing, the executed SQL and the counts.
 */
package absence;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NoAbsenceStatistic extends DocumentService {

    /**
     * Runs execute directly, outside any service call, and prints the stack trace of any
     * exception.
     */
    public static void main(String arg[]) {
        NoAbsenceStatistic as = new NoAbsenceStatistic();
        try {
			as.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void execute() throws Exception {

        long t1 = System.currentTimeMillis();
        Element req = request.getContent();
        Connection conn = newDefaultConnection();
        try {
            // The year and semester conditions sit in the ON clause of the left join, so they
            // limit which attendance rows attach but never drop a student. This ordering puts
            // display order before class name.
            String sql = "select class.class_name,student.id,student.student_number,student.seat_no,student.name,attendance.detail " +
                    "from student " +
                    "inner join class " +
                    "on student.ref_class_id=class.id  and class.id in (@@ClassID) and student.status=1 " +
                    "left outer join attendance on student.id=attendance.ref_student_id and @@SchoolYear and @@Semester " +
                    "order by class.grade_year,class.display_order,class.class_name,student.seat_no,student.name";
            XmlHelper reqHelper = new XmlHelper(req);
            // request values are quoted with single quotes escaped before they go into the SQL text
            StringBuilder classCondition = new StringBuilder("-1");
            for (Element e : reqHelper.getElements("ClassID"))
                classCondition.append(",'").append(e.getTextContent().replace("'", "''")).append("'");

            // The literal true keeps the ON clause valid when the request omits that element.
            String schoolYear = "true", semester = "true";
            if (reqHelper.getElement("SchoolYear") != null)
                schoolYear = "attendance.school_year='" + String.valueOf(reqHelper.getElementText("SchoolYear")).replace("'", "''") + "'";

            if (reqHelper.getElement("Semester") != null)
                semester = "attendance.semester='" + String.valueOf(reqHelper.getElementText("Semester")).replace("'", "''") + "'";
            sql = sql.replace("@@ClassID", classCondition.toString());
            sql = sql.replace("@@SchoolYear", schoolYear);
            sql = sql.replace("@@Semester", semester);

            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery("select content from list where name='假別對照表'");
            // Only the first row is used; with no row the service throws with code 995.
            if (!rs.next())
                throw new DSAServiceException("NoAbsenceStatistic", "995", "缺少規則");

            Element ruleElement = XmlHelper.parseXml(rs.getString("content"));
            SubtractRuleCollection rules = new SubtractRuleCollection(ruleElement);


            // studentList gives lookup by id, while orderList keeps the first-seen order from the
            // query; both hold the same objects.
            Hashtable<String, StudentInfo> studentList = new Hashtable<String, StudentInfo>();
            ArrayList<StudentInfo> orderList = new ArrayList<StudentInfo>();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                String className = rs.getString("class_name");
                String seatNo = rs.getString("seat_no");
                String studentNumber = rs.getString("student_number");
                // Each attendance row repeats its student's columns, so only the first row for an
                // id creates the entry.
                if (!studentList.containsKey(id)) {
                    StudentInfo sinfo = new StudentInfo(id, name, className, seatNo, studentNumber);
                    studentList.put(id, sinfo);
                    orderList.add(sinfo);
                }

                StudentInfo info = studentList.get(id);

                String detail = rs.getString("detail");
                // A student with no joined attendance row has a null detail and stays
                // absence-free.
                if (detail == null)
                    continue;
                Element element = XmlHelper.parseXml(detail);
                for (int i = 0; i < element.getChildNodes().getLength(); i++) {
                    Node node = element.getChildNodes().item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) node;
                        String absenceType = e.getAttribute("AbsenceType");
                        // Types missing from the table count, because getSubtractRule returns an
                        // effective rule for them. The flag only moves from true to false, so one
                        // counting entry in any record is enough.
                        if (rules.getSubtractRule(absenceType).isEffect()) {
                            info.setNoAbsence();
                        }

                    }
                }
            }

            rs.close();


            // 組成結果
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement("StudentList");
            doc.appendChild(root);

            int rc = 0;
            for (StudentInfo info : orderList) {
                info = studentList.get(info.getID());
                if (!info.isNoAbsence())
                    continue;
                Element student = doc.createElement("Student");
                student.setAttribute("ID", info.getID());
                student.setAttribute("ClassName", info.getClassName());
                student.setAttribute("Name", info.getName());
                student.setAttribute("SeatNo", info.getSeatNo());
                student.setAttribute("StudentNumber", info.getStudentNumber());
                root.appendChild(student);
                rc++;
            }

            Element stElement = doc.createElement("SpendTime");
            stElement.setTextContent(Long.toString(System.currentTimeMillis() - t1));
            root.appendChild(stElement);
            // Carries the final query text, with all placeholders replaced.
            Element sqlElement = doc.createElement("SQL");
            sqlElement.setTextContent(sql);
            root.appendChild(sqlElement);
            // StudentCount and TotalStudent both give the number of distinct students returned by
            // the query; NoAbsenceCount gives how many were emitted.
            Element recordElement = doc.createElement("StudentCount");
            recordElement.setTextContent(String.valueOf(orderList.size()));
            root.appendChild(recordElement);
            Element naElement = doc.createElement("NoAbsenceCount");
            naElement.setTextContent(String.valueOf(rc));
            root.appendChild(naElement);
            Element totalElement = doc.createElement("TotalStudent");
            totalElement.setTextContent(Integer.toString(orderList.size()));
            root.appendChild(totalElement);
            response.setContent(root);
        } finally {
            conn.close();
        }
    }

    /**
     * Per-student record; _isNoAbsence starts true, and setNoAbsence can only clear it.
     */
    class StudentInfo {
        private String _name;
        private String _id;
        private String _seatNo;
        private String _className;
        private String _studentNumber;
        private Hashtable<String, Integer> _absenceStatistic;
        private boolean _isNoAbsence;

        public StudentInfo(String id, String name, String className, String seatNo, String studentNumber) {
            _id = id;
            _name = name;
            _seatNo = seatNo;
            _className = className;
            _studentNumber = studentNumber;
            _absenceStatistic = new Hashtable<String, Integer>();
            _isNoAbsence = true;
        }

        public String getName() {
            return _name;
        }

        public String getID() {
            return _id;
        }

        public String getClassName() {
            return _className;
        }

        public String getStudentNumber() {
            return _studentNumber;
        }

        public String getSeatNo() {
            return _seatNo;
        }

        /**
         * Counts occurrences per absence name, starting an unseen name at 0 before adding 1.
         */
        public void addAbsence(String absenceName) {
            if (!_absenceStatistic.containsKey(absenceName))
                _absenceStatistic.put(absenceName, new Integer(0));

            Integer count = _absenceStatistic.get(absenceName);
            count = new Integer(count.intValue() + 1);
            _absenceStatistic.remove(absenceName);
            _absenceStatistic.put(absenceName, count);
        }

        /**
         * Returns 0 for a name never added.
         */
        public int getAbsenceCount(String absenceName) {
            if (!_absenceStatistic.containsKey(absenceName))
                return 0;
            else
                return _absenceStatistic.get(absenceName);
        }

        public boolean isNoAbsence() {
            return _isNoAbsence;
        }

        /**
         * Marks the student as having a counting absence; no method sets the flag back to true.
         */
        public void setNoAbsence() {
            _isNoAbsence = false;
        }

    }


    /**
     * Holds whether an absence type counts against perfect attendance (effect true) or not (effect
     * false).
     */
    class SubtractRule {
        private String _absenceName;
        private boolean _effect;

        public SubtractRule(String absenceName, boolean effect) {
            _absenceName = absenceName;
            _effect = effect;
        }

        public String getAbsenceName() {
            return _absenceName;
        }

        public boolean isEffect() {
            return _effect;
        }

    }

    class SubtractRuleCollection {
        private Hashtable<String, SubtractRule> _list;

        /**
         * Reads Absence elements. A Noabsence attribute of 1 or true, in any letter case, marks
         * that type as not counting; any other value, or no attribute, leaves it counting. A
         * repeated Name keeps the last element.
         */
        public SubtractRuleCollection(Element rules) {
            _list = new Hashtable<String, SubtractRule>();
            XmlHelper helper = new XmlHelper(rules);
            for (Element ruleElement : helper.getElements("Absence")) {
                String name = ruleElement.getAttribute("Name");
                boolean effect = true;

                try {
                    String bs = ruleElement.getAttribute("Noabsence");
                    if (bs.equals("1") || bs.equalsIgnoreCase("True"))
                        effect = false;
                } catch (Exception e) {
                }

                SubtractRule sr = new SubtractRule(name, effect);
                _list.put(name, sr);
            }
        }

        /**
         * Unknown types get an effective rule, so they count as absences.
         */
        public SubtractRule getSubtractRule(String absenceName) {
            if (_list.containsKey(absenceName))
                return _list.get(absenceName);
            else
                return new SubtractRule("", true);
        }

        /**
         * Writes name:effect to standard output for each rule, in Hashtable order.
         */
        public void Print() {
            for (SubtractRule rule : _list.values())
                System.out.println(rule.getAbsenceName() + ":" + rule.isEffect());

        }
    }
}
