package bank;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Sample POJO mapped by its JPA annotations.
 */
@Entity
@Table(name = "BRANCHES")
@NamedQuery(name = "byTown", query = "SELECT b FROM Branch b WHERE b.town = :town")
public class Branch {
  @Id public String code;
  @Column(name = "TOWN", nullable = false) public String town;
  @Column(unique = true) public String phone;
  @Transient public String note;
}
