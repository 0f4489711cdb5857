/*
 * Builds a report of students whose weighted absence total for each requested absence type reaches
 * a requested threshold. It first loads the period table from the list row named 節次對照表 into a map
 * from period name to weight. It then queries attendance joined to active students of the
 * requested classes and folds each student's attendance detail XML into a per-student tally of
 * type-period pairs. For each requested Absence type, it weights each student's tally by the
 * period map and compares it with that type's PeriodCount, and students at or above the threshold
 * are emitted under that type. The connection is opened once and closed in the finally block
 * whether or not a step throws.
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

/**
 * Reads its input from the inherited request object and writes the StudentList element to the
 * inherited response.
 */
public class AbsenceStatistic extends DocumentService {


    /**
     * The steps run in a fixed order: the period weights must be loaded before any tally is
     * weighted, and every SQL placeholder must be replaced before the attendance query runs.
     */
    public void execute() throws Exception {

        long t1 = System.currentTimeMillis();
        Element req = request.getContent();
        Connection conn = newDefaultConnection();
        try {
            String sql = "select name as Name , content " +
                    "\tfrom list" +
                    "\twhere name='節次對照表'";
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(sql);
            // Only the first matching row is read; with no row there are no weights, so the
            // service throws with code 881.
            if (!rs.next()) {
                throw new DSAServiceException("AbsenceStatistic", "881", "查無節次對照表");
            }

            // Maps each Period Name to its Aggregated weight; a later Period with the same Name
            // replaces the earlier one.
            Hashtable<String, Double> periods = new Hashtable<String, Double>();
            Element p = XmlHelper.parseXml(rs.getString("content"));
            for (int i = 0; i < p.getChildNodes().getLength(); i++) {
                Node pn = p.getChildNodes().item(i);
                if (pn.getNodeType() == Node.ELEMENT_NODE && pn.getNodeName().equals("Period")) {
                    Element pe = (Element) pn;
                    String name = pe.getAttribute("Name");
                    String aggr = pe.getAttribute("Aggregated");
                    Double aggregated = null;
                    // A missing or non-numeric Aggregated attribute gives weight 0, so absences in
                    // that period add nothing to any total.
                    try {
                        aggregated = new Double(aggr);
                    } catch (Exception ex) {
                        aggregated = new Double("0");
                    }

                    periods.put(name, aggregated);
                }
            }


            // Inner join: a student with no attendance row in the selected year and semester never
            // enters the list. The @@ markers are plain text and are replaced further down.
            StringBuilder sqlBuilder = new StringBuilder(
                    "select class.class_name,student.seat_no,student.student_number,student.name,student.id,attendance.detail ");
            sqlBuilder.append("\tfrom attendance inner join student ")
                    .append("on student.id=attendance.ref_student_id and @@SchoolYear and @@Semester ")
                    .append(" and student.ref_class_id in (@@ClassID) ")
                    .append(" and student.status=1 ")
                    .append("inner join class on class.id=student.ref_class_id ")
                    .append("order by class.grade_year,class.class_name,class.display_order,student.seat_no,student.name");
            XmlHelper reqHelper = new XmlHelper(req);
            // request values are quoted with single quotes escaped before they go into the SQL text
            StringBuilder classCondition = new StringBuilder("-1");
            for (Element e : reqHelper.getElements("ClassID"))
                classCondition.append(",'").append(e.getTextContent().replace("'", "''")).append("'");

            // The literal true leaves the join unfiltered by year or semester when the request
            // omits that element.
            String schoolYear = "true";
            String semester = "true";
            if (reqHelper.getElement("SchoolYear") != null)
                schoolYear = "attendance.school_year='" + String.valueOf(reqHelper.getElementText("SchoolYear")).replace("'", "''") + "'";
            if (reqHelper.getElement("Semester") != null)
                semester = "attendance.semester='" + String.valueOf(reqHelper.getElementText("Semester")).replace("'", "''") + "'";

            // Holds the requested threshold per absence type name; a repeated Name keeps the last
            // PeriodCount.
            Hashtable<String, Float> absenceFilter = new Hashtable<String, Float>();
            try {
                for (Element e : reqHelper.getElements("Absence")) {
                    String name = e.getAttribute("Name");
                    // An empty or missing PeriodCount becomes -1, which every non-negative total
                    // passes, so all listed students are reported for that type; a non-numeric
                    // value throws and is wrapped below.
                    float i = (e.getAttribute("PeriodCount").equals("") ? -1 : Float.parseFloat(e.getAttribute("PeriodCount")));
                    Float count = new Float(i);
                    absenceFilter.put(name, count);
                }
            } catch (Exception ex) {
                throw new Exception("Condition組成錯誤", ex);
            }
            sql = sqlBuilder.toString().replace("@@ClassID", classCondition.toString());
            sql = sql.replace("@@SchoolYear", schoolYear);
            sql = sql.replace("@@Semester", semester);

            // Kept in query order, so the output follows grade year, class name, display order,
            // seat number and name.
            ArrayList<StudentInfo> studentList = new ArrayList<StudentInfo>();
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                String className = rs.getString("class_name");
                String seatNo = rs.getString("seat_no");
                String studentNumber = rs.getString("student_number");
                StudentInfo info = null;
                // A student gets one row per attendance record, so rows for an id already seen are
                // folded into the existing StudentInfo found by this linear scan.
                for (StudentInfo sinfo : studentList) {
                    if (!sinfo.getID().equals(id))
                        continue;
                    info = sinfo;
                }

                if (info == null) {
                    info = new StudentInfo(id, name, className, seatNo, studentNumber);
                    studentList.add(info);
                }

                // Each child element of the detail root is one absent period: its AbsenceType
                // attribute names the type and its text names the period.
                String detail = rs.getString("detail");
                Element element = XmlHelper.parseXml(detail);
                for (int i = 0; i < element.getChildNodes().getLength(); i++) {
                    Node node = element.getChildNodes().item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) node;
                        String absenceType = e.getAttribute("AbsenceType");
                        String periodName = e.getTextContent();
                        info.addAbsence(absenceType, periodName);
                    }
                }
            }


            // 組成結果
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement("StudentList");
            doc.appendChild(root);

            int rc = 0;
            // Hashtable key order is unspecified, so the Absence elements need not follow the
            // order of the request.
            for (String key : absenceFilter.keySet()) {
                Element ae = doc.createElement("Absence");
                ae.setAttribute("Type", key);
                ae.setAttribute("PeriodCount", absenceFilter.get(key).toString());
                root.appendChild(ae);

                for (StudentInfo info : studentList) {
                    // For example, weights of 1 for period 1 and 0.5 for period 2, with two type-A
                    // absences in period 1 and one in period 2, give 2*1 + 1*0.5 = 2.5.
                    double periodCount = info.getAbsenceCount(key, periods);
                    // The threshold is compared as given, so a PeriodCount of 2.5 needs 2.5 periods.
                    float count = absenceFilter.get(key).floatValue();
                    // Students below the threshold are skipped; a total equal to the threshold is
                    // included.
                    if (periodCount < count)
                        continue;
                    Element student = doc.createElement("Student");
                    student.setAttribute("ID", info.getID());
                    student.setAttribute("ClassName", info.getClassName());
                    student.setAttribute("Name", info.getName());
                    student.setAttribute("SeatNo", info.getSeatNo());
                    student.setAttribute("StudentNumber", info.getStudentNumber());
                    student.setAttribute("PeriodCount", Double.toString(periodCount));
                    ae.appendChild(student);
                    rc++;
                }
            }

            rs.close();

            // SpendTime is the elapsed milliseconds since execute started, covering both queries
            // and the XML building.
            Element stElement = doc.createElement("SpendTime");
            stElement.setTextContent(Long.toString(System.currentTimeMillis() - t1));
            root.appendChild(stElement);
            response.setContent(root);
        } finally {
            conn.close();
        }
    }

    /**
     * 學生資料結構
     *
     */
    class StudentInfo {
        private String _name;
        private String _id;
        private String _seatNo;
        private String _className;
        private String _studentNumber;
        /**
         * Keys are the absence type and the period joined by a hyphen; values are how many times
         * that pair was recorded.
         */
        private Hashtable<String, Integer> _absenceStatistic;

        public StudentInfo(String id, String name, String className, String seatNo, String studentNumber) {
            _id = id;
            _name = name;
            _seatNo = seatNo;
            _className = className;
            _studentNumber = studentNumber;
            _absenceStatistic = new Hashtable<String, Integer>();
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
         * A null or blank type or period is ignored. For example, type A recorded twice in period
         * 3 leaves A-3 mapped to 2.
         */
        public void addAbsence(String absenceName, String periodName) {
            if (absenceName == null || periodName == null)
                return;

            if (absenceName.trim().equals("") || periodName.trim().equals(""))
                return;
            absenceName = absenceName + "-" + periodName;
            if (!_absenceStatistic.containsKey(absenceName))
                _absenceStatistic.put(absenceName, new Integer(0));

            Integer count = _absenceStatistic.get(absenceName);
            count = new Integer(count.intValue() + 1);
            _absenceStatistic.remove(absenceName);
            _absenceStatistic.put(absenceName, count);
        }

        /**
         * Sums weight times count over keys whose type part equals absenceName; periods missing
         * from periodRule add nothing. Each key is split at hyphens, with the first part taken as
         * the type and the second as the period. Any exception in the loop makes the whole result
         * 0.
         */
        public double getAbsenceCount(String absenceName, Hashtable<String, Double> periodRule) {
            double count = 0;
            try {
                for (String s : _absenceStatistic.keySet()) {
                    String as = s.split("-")[0];
                    String ps = s.split("-")[1];
                    if (as.equals(absenceName) && periodRule.get(ps) != null) {
                        double d = periodRule.get(ps).doubleValue() * _absenceStatistic.get(s).doubleValue();
                        count += d;
                    }
                }
                return count;
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    /**
     * Holds one rule entry: the absence name, the Aggregated base count and the Subtract amount.
     */
    class SubtractRule {
        private String _absenceName;
        private int _baseCount;
        private int _subtract;

        public SubtractRule(String absenceName, int baseCount, int subtract) {
            _absenceName = absenceName;
            _baseCount = baseCount;
            _subtract = subtract;
        }

        public String getAbsenceName() {
            return _absenceName;
        }

        public int getBaseCount() {
            return _baseCount;
        }

        public int getSubtract() {
            return _subtract;
        }
    }

    /**
     * Indexes SubtractRule by absence name, built from the Rule elements under
     * PeriodAbsenceCalcRule.
     */
    class SubtractRuleCollection {
        private Hashtable<String, SubtractRule> _list;

        public SubtractRuleCollection(Element rules) {
            _list = new Hashtable<String, SubtractRule>();
            XmlHelper helper = new XmlHelper(rules);
            for (Element ruleElement : helper.getElements("PeriodAbsenceCalcRule/Rule")) {
                String name = ruleElement.getAttribute("Absence");
                // The defaults of 1 and 0 stay when the attribute is missing or is not an integer.
                int baseCount = 1;
                int subtract = 0;
                try {
                    baseCount = Integer.parseInt(ruleElement.getAttribute("Aggregated"));
                } catch (Exception e) {
                }
                try {
                    subtract = Integer.parseInt(ruleElement.getAttribute("Subtract"));
                } catch (Exception e) {
                }

                SubtractRule sr = new SubtractRule(name, baseCount, subtract);
                // A repeated Absence name replaces the earlier rule.
                _list.put(name, sr);
            }
        }

        /**
         * An unknown name gets a fresh rule with base 1 and subtract 0 rather than null.
         */
        public SubtractRule getSubtractRule(String absenceName) {
            if (_list.containsKey(absenceName))
                return _list.get(absenceName);
            else
                return new SubtractRule("", 1, 0);
        }

        /**
         * Writes each rule as name:subtract to standard output, in Hashtable order.
         */
        public void Print() {
            for (SubtractRule rule : _list.values())
                System.out.println(rule.getAbsenceName() + ":" + rule.getSubtract());

        }
    }
}
