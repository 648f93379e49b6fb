/*
 * Registers a security provider given only its class name, using reflection, and logs a warning
 * instead of throwing when the class is missing, is not a Provider, or cannot be constructed.
 */
package com.telnolia.integrator.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.Security;

public final class SecurityUtils {

    private SecurityUtils() { }

    private static final IntegratorLog LOG = new IntegratorLog(SecurityUtils.class);

    private static final String UNAVAILABLE = ". Este provedor de segurança estará indisponível.";

    @SuppressWarnings("unchecked")
    public static void addProvider(String className) {
        try {
            Class clazz = Class.forName(className);
            // Checking the type before constructing means a class that is not a Provider is never
            // instantiated.
            if (!Provider.class.isAssignableFrom(clazz)) {
                LOG.warn(className + " não é um provider. Ignorando.");
                return;
            }
            // The class needs a public no-argument constructor; without one, control goes to the
            // NoSuchMethodException branch.
            Constructor<Provider> ctor = clazz.getConstructor(new Class[] {  });
            Provider provider = ctor.newInstance(new Object[] {  });
            // A provider whose name is already registered is skipped without any log, so repeated
            // calls add it only once.
            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
                LOG.info("Provedor " + className + " adicionado com sucesso");
            }
        } catch (ClassNotFoundException e) {
            LOG.warn("Classe " + className + " não encontrada" + UNAVAILABLE);
        } catch (IllegalArgumentException e) {
            LOG.warn("Os parâmetros passados ao provedor " + className + " são inválidos" + UNAVAILABLE);
        } catch (InstantiationException e) {
            LOG.warn("Falha ao instanciar o provedor " + className + ": " + e.getMessage() + UNAVAILABLE);
        } catch (IllegalAccessException e) {
            LOG.warn("Não foi possível instanciar o provedor " + className + ": " + e.getMessage() + UNAVAILABLE);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is wrapped here, so its inner message is the one
            // logged.
            LOG.warn("Falha ao instanciar o provedor " + className + ": " + e.getTargetException().getMessage() + UNAVAILABLE);
        } catch (SecurityException e) {
            LOG.warn("Violação de segurança ao instanciar o provedor " + className + ": " + e.getMessage() + UNAVAILABLE);
        } catch (NoSuchMethodException e) {
            LOG.warn("O construtor padrão para o provedor " + className + " não está definido" + UNAVAILABLE);
        } catch (Throwable e) {
            LOG.warn("Capturada uma exceção não tratada na instanciação do provedor " + className + ": " + e.getMessage() + UNAVAILABLE);
        }
    }

}
