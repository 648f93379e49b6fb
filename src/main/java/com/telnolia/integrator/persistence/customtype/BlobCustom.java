/*
 * Maps a Java byte[] property to a single BLOB column as a Hibernate CompositeUserType with one
 * property named "value". Reading streams the column's Blob fully into a new byte array. Writing
 * wraps the byte array in a Hibernate BlobImpl through getPropertyValue and reads that stream back
 * into bytes for setBytes. Values count as immutable, so deepCopy, assemble and replace hand back
 * the object they are given, and setPropertyValue refuses to change it.
 */
package com.telnolia.integrator.persistence.customtype;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.io.IOUtils;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.lob.BlobImpl;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

public class BlobCustom implements CompositeUserType {

  private static final IntegratorLog LOG = new IntegratorLog(BlobCustom.class);

  public Class<?> returnedClass() {
    return byte[].class;
  }

  /**
   * Returns false whenever either side is null, so two null values also count as unequal.
   */
  public boolean equals(final Object first, final Object second) throws HibernateException {
    boolean result = false;
    if (first != null && second != null) {
      result = first.equals(second);
    } else {
      result = false;
    }

    return result;
  }

  /**
   * A null value reaches object.hashCode() directly, which throws NullPointerException.
   */
  public int hashCode(final Object object) throws HibernateException {
    return object.hashCode();
  }

  public Object deepCopy(Object objectParam) throws HibernateException {
	  return objectParam;
  }

  public boolean isMutable() {
	  return false;
  }

  /**
   * Reads only the first column name, names[0]. A null ResultSet or a NULL BLOB value gives a null
   * byte array.
   */
  public Object nullSafeGet(ResultSet result, String[] names,
	SessionImplementor session, Object owner)
	throws HibernateException, SQLException {
	  
	byte[] message = null;
	
	if (result != null) {
		
		Blob b = result.getBlob(names[0]);
		
		if(b != null) {
			
			try {
				message = IOUtils.toByteArray(b.getBinaryStream());
			
			} catch (IOException e) {
				LOG.error("Erro BlobCustom ", e);
				// Wraps the IOException so that a failed read ends the load with a
				// HibernateException.
				throw new HibernateException("MESSAGE NOT LOADED", e);
			}
			
		}
	}
			
	return message;
  }

  public void nullSafeSet(PreparedStatement statement, Object object, int index,
      SessionImplementor sessionImplementor) throws HibernateException, SQLException {
    try {
      // getPropertyValue wraps the byte[] in a Blob, and its stream is read back into bytes for
      // setBytes. With null or non-byte[] input, the parameter is bound as SQL NULL.
      Blob value = (Blob) getPropertyValue(object, 0);
      if (value == null) {
        statement.setNull(index, Types.BLOB);
      } else {
        statement.setBytes(index, IOUtils.toByteArray(value.getBinaryStream()));
      }
    } catch (IOException e) {
    	LOG.error("Erro BlobCustom ", e);
    	throw new HibernateException("MESSAGE NOT SAVED", e);
    }
  }

  public String[] getPropertyNames() {
    return new String[] { "value" };
  }

  public Type[] getPropertyTypes() {
    return new Type[] { Hibernate.BLOB };
  }

  /**
   * The property index is ignored, since "value" is the only property. A null or non-byte[]
   * component gives null. If building the BlobImpl fails, the error is logged and null is
   * returned, and nullSafeSet then binds SQL NULL.
   */
  public Object getPropertyValue(final Object component, final int property) throws HibernateException {
	  
	Object result = null;
    
    if (component != null && component instanceof byte[]) {
    	try {
    		result = new BlobImpl ((byte[]) component);
    	} catch (Exception e) { 
    		LOG.error("Erro BlobCustom ", e);
    	}
    	
    }
    
    return result;
  }

  public void setPropertyValue(final Object component, final int property, final Object value)
      throws HibernateException {
    // Always throws, because the byte array is the component itself and has no settable part.
    throw new UnsupportedOperationException("BlobCustom is Immutable!");
  }

  public Serializable disassemble(Object objectParam, SessionImplementor session)
      throws HibernateException {
    // Casting works for byte[] values, since arrays are Serializable.
    return (Serializable) objectParam;
  }

  public Object assemble(Serializable objectParam, SessionImplementor sessionImplementor,
      Object owner) throws HibernateException {
    return objectParam;
  }

  public Object replace(Object first, Object second, SessionImplementor sessionImplementor,
      Object owner) throws HibernateException {
    // Returns the detached value unchanged, because immutable values need no merge copy.
    return first;
  }

}
