-- Example data for ischool.greening.GreeningServices.main, which prints the packages of student3.
insert into student(sa_login_name, name) values ('student3', '範例學生');
insert into tag(prefix, category, name) values ('年級', 'Student', '三年級');
insert into tag_student values (currval('tag_id_seq'), currval('student_id_seq'));
insert into greening_package(name, content) values ('閱讀', '<Package Name="閱讀"/>');
insert into greening_package_belong values (currval('greening_package_id_seq'), 'Student', '年級', '三年級');
