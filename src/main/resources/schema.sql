-- The school-administration database: the tables and columns that the services and the
-- resources of contract.xml use. Loaded by start-db.sh.

create table class (
    id serial primary key,
    class_name text,
    class_code text,
    join_limit integer default 0,
    grade_year integer,
    display_order integer,
    dept_name text,
    ref_teacher_id integer
);

create table student (
    id serial primary key,
    name text,
    sa_login_name text,
    student_code text,
    parent_code text,
    ref_class_id integer,
    seat_no integer,
    status integer default 1,
    id_number text,
    student_number text,
    gender boolean,
    birthdate date,
    freshman_photo text,
    extensions text,
    _enrollment_info text,
    _enrollment_synced boolean default false,
    -- the same data under the names that performance.GetTop1000 reads
    student_id integer generated always as (id) stored,
    zh_name text generated always as (name) stored,
    sex boolean generated always as (gender) stored,
    birthday date generated always as (birthdate) stored,
    ssn text generated always as (id_number) stored,
    class_id integer generated always as (ref_class_id) stored,
    snum text generated always as (student_number) stored
);

create table teacher (
    id serial primary key,
    teacher_name text,
    teacher_code text,
    st_login_name text,
    status integer default 1,
    id_number text,
    password text
);

create table course (
    id serial primary key,
    course_code text,
    course_name text,
    school_year integer,
    semester integer,
    scores text,
    ref_exam_template_id integer,
    allow_upload boolean,
    upload_start timestamp,
    upload_end timestamp
);

create table tc_instruct (
    ref_teacher_id integer,
    ref_course_id integer
);

create table sc_attend (
    id serial primary key,
    ref_student_id integer,
    ref_course_id integer,
    score numeric,
    extension text,
    extensions text
);

-- the exams of an exam template, with their input windows
create table te_include (
    ref_exam_template_id integer,
    ref_exam_id integer,
    use_score boolean,
    open_ta boolean,
    start_time timestamp,
    end_time timestamp
);

create table sce_take (
    ref_sc_attend_id integer,
    ref_exam_id integer,
    score numeric,
    extension text
);

create table electronic_paper (
    id serial primary key,
    name text,
    format text,
    content text
);

-- named lists and settings, each an XML document
create table list (
    name text,
    content text
);

create table student_parent_info (
    account text
);

create table student_parent (
    ref_student_id integer,
    account text,
    relationship text,
    unique (ref_student_id, account)
);

-- the user-defined tables and the database tables that stand for them
create table _udt_table (
    name text primary key,
    table_name text
);

insert into _udt_table values ('campuslite.directory.profile', 'campuslite_directory_profile');

create table campuslite_directory_profile (
    login_name text,
    name text
);

create table _sequence (
    name text primary key,
    current_value bigint,
    min_value bigint,
    max_value bigint,
    increment integer
);

create table _web_package (
    definition text,
    target_type text,
    target text
);

create table _gadget (
    id serial primary key,
    global_identity text,
    definition text
);

create table _gadget_use (
    ref_gadget_id integer,
    role_name text
);

create table _gadget_lang (
    role_name text,
    lang_name text,
    lang_text text
);

create table _user_role (
    user_name text,
    role_name text
);

create table greening_package (
    id serial primary key,
    name text,
    content text
);

create table greening_package_belong (
    ref_package_id integer,
    target_category text,
    target_prefix text,
    target_tag text
);

create table tag (
    id serial primary key,
    prefix text,
    category text,
    name text
);

create table tag_teacher (
    ref_tag_id integer,
    ref_teacher_id integer
);

create table tag_student (
    ref_tag_id integer,
    ref_student_id integer
);

create table sems_moral_score (
    ref_student_id integer,
    school_year integer,
    semester integer,
    text_score text,
    sb_diff real,
    sb_comment text
);

create table student_exts (
    ref_student_id integer,
    field_name text,
    value text,
    namespace text
);

create table attendance (
    ref_student_id integer,
    school_year integer,
    semester integer,
    detail text
);

create table update_record (
    ref_student_id integer,
    name text,
    student_number text,
    gender text,
    id_number text,
    birthdate text,
    grade_year text,
    dept_name text,
    update_date text,
    update_code text,
    update_description text,
    context_info text
);

create table preference (
    username text,
    content text
);
