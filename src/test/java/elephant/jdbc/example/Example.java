package elephant.jdbc.example;

import elephant.jdbc.BaseBeanDAO;
import elephant.jdbc.DataSourceManager;
import elephant.jdbc.QueryWhere;
import elephant.jdbc.datasource.HihariDataSource;

/**
 * The README's example: a bean, its DAO, a pool registered with DataSourceManager, and one unit of
 * work that inserts two beans, reads them back, updates one and prints what it read. It reads the
 * same settings as the tests: db.url, db.user, db.password.
 */
public class Example {

	public static class Person {
		private Integer id;
		private String name;
		private Integer age;

		public String toString() {
			return "Person{id=" + id + ", name=" + name + ", age=" + age + "}";
		}
	}

	/** Works on the table named like the bean: Person. */
	public static class PersonDAO extends BaseBeanDAO<Person> {
	}

	public static void main(String[] args) throws Exception {
		HihariDataSource dataSource = new HihariDataSource();
		dataSource.setJdbcUrl(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test"));
		dataSource.setUsername(System.getProperty("db.user", "root"));
		dataSource.setPassword(System.getProperty("db.password", ""));
		DataSourceManager.addDataSource(dataSource);

		PersonDAO dao = new PersonDAO();
		DataSourceManager.excute(true, () -> {
			dao.executeUpdate("create table if not exists Person"
					+ "(id int auto_increment primary key, name varchar(40), age int)");
			// An empty QueryWhere has no condition but 1=1, so every row is deleted and each run
			// starts empty.
			dao.delete(QueryWhere.create());

			Person ann = new Person();
			ann.name = "Ann";
			ann.age = 30;
			// With true, insert returns the generated key. Storing it lets update(ann) find the
			// row by id.
			ann.id = dao.insert(ann, true, "id");
			Person bob = new Person();
			bob.name = "Bob";
			bob.age = 25;
			// "id" is left out so the table assigns it; bob.id stays null.
			dao.insert(bob, false, "id");
			for (Person p : dao.queryList(QueryWhere.create().orderBy("id"))) {
				System.out.println("inserted: " + p);
			}

			ann.age = 31;
			dao.update(ann);
			System.out.println("updated:  " + dao.query(QueryWhere.create().where("id", ann.id)));
			return null;
		});
		// stop closes the pool, but DataSourceManager still lists it, so no later unit of work can
		// get a connection.
		dataSource.stop();
	}
}
