package com.fendenex.environet.evo.security;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.springframework.context.ApplicationContext;

/**
 * Implementation of the Java JAAS Login Module for Environet.
 *
 * This is where we actually log in using the username/password passed in via the login screen, but with a twist,
 * since then actually here's where we talk to the REST API in the underlying Niagara system for authentication, etc.
 *
 */
public class EnvironetLoginModule implements LoginModule {

    /**
     * Used to avoid this module needing to have to be defined in the Spring config. It is set
     * through {@link #setApplicationContext(ApplicationContext)}.
     */
    private static ApplicationContext applicationContext;

    /**
     * Configuration Service reference.
     */
    private final ConfigurationService configurationService;

    /**
     * Service used to obtain user information.
     */
    private final UserService userService;

    /**
     * Reference to the embedded client with which to use Niagara APIs.
     */
    private final NiagaraClient niagaraClient;

    /**
     * String value denoting the Environet user/security role.
     */
    public static final String SECURITY_ROLE = "EnvironetUser";

    /**
     * Niagara session ID
     */
    private String niagaraSessionId = "";

    /**
     * Subject of the authenticated user.
     */
    private Subject subject;

    /**
     * Callback handler for logins.
     */
    private CallbackHandler handler;

    /**
     * UserPrincipal instance.
     */
    private UserPrincipal userPrincipal;

    /**
     * RolePrincipal instance.
     */
    private RolePrincipal rolePrincipal;

    /**
     * Username entered in the login form.
     */
    private String username;

    /**
     * Password entered in the login form.
     */
    private String password;

    /**
     * Groups to which the {@link #username} belongs.
     */
    private List<String> userGroups;

    /**
     * Prompt of the username callback.
     */
    private static final String USERNAME_FORM_ID = "username";

    /**
     * Prompt of the password callback.
     */
    private static final String PASSWORD_FORM_ID = "password";

    /**
     * Makes a new instance of the EnvironetLoginModule, taking its services from the static application context.
     */
    public EnvironetLoginModule() {
        // Beans come from the static context, so setApplicationContext must run before JAAS builds
        // this module, or this line throws a NullPointerException.
        this.configurationService = applicationContext.getBean(ConfigurationService.class);
        this.userService = applicationContext.getBean(UserService.class);
        this.niagaraClient = applicationContext.getBean(NiagaraClient.class);
    }

    @Override
    public boolean abort() {
        // Undo the Niagara session and credential state left by login().
        if (niagaraSessionId != null && !niagaraSessionId.isEmpty()) {
            try {
                logoutNiagara();
            } catch (IOException e) {
                EvoLogger.warning("Logout from Niagara failed.", e);
            }
        }
        niagaraSessionId = null;
        username = null;
        password = null;
        userPrincipal = null;
        return false;
    }

    @Override
    public boolean commit() throws LoginException {
        //TODO This should eventually be coming from the user entity.
        //For now this will always be Environet User as that is the only login role the security applies to.
        userGroups.add(SECURITY_ROLE);

        userPrincipal = new UserPrincipal(username, password);
        userPrincipal.setNiagaraSessionId(niagaraSessionId);

        // set the userPrincipal in the context so that it can be accessed in other places without it
        // being passed in due to limitations in using Spring, combined with the Java login framework.
        EvoContext.setUserPrincipal(userPrincipal);

        // Tenant users are not allowed to log in, so throw an exception for them.
        UserDto userDto = userService.getUser(username);
        // Tenants get a LoginException from commit even though Niagara already accepted their
        // credentials in login().
        if (userService.isTenant(userDto)) {
            EvoLogger.warning("Tenant users do not have permission to login to Evo.");
            EvoContext.setUserPrincipal(null);
            throw new LoginException(LocaleService.formatMessage(userService.getPermissionDeniedMessageKey(userDto)));
        }

        //set groups and access permissions, if needed
        userPrincipal.setNiagaraUser(userDto);

        subject.getPrincipals().add(userPrincipal);
        for (String groupName: userGroups) {
            // Only the last role principal is kept in the field, so logout removes just that one
            // role from the subject.
            rolePrincipal = new RolePrincipal(groupName);
            subject.getPrincipals().add(rolePrincipal);
        }

        return true;
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback(USERNAME_FORM_ID);
        callbacks[1] = new PasswordCallback(PASSWORD_FORM_ID, true);

        String name, pass;
        boolean isSuccessfulLogin;
        try {
            handler.handle(callbacks);
            name = ((NameCallback) callbacks[0]).getName();
            // The password array is turned into a String and kept in the field for the
            // UserPrincipal.
            pass = String.valueOf(((PasswordCallback) callbacks[1]).getPassword());
            // Niagara exceptions other than LoginException, and handler IOExceptions, fall into
            // the generic catch below and are reported as communication failures.
            isSuccessfulLogin = loginNiagaraServer(name, pass);
        } catch (UnsupportedCallbackException ex) {
            throw new LoginException("Login failed due to login callback failure." + ex);
        } catch (Exception e) {
            throw new LoginException("Login failed due to Niagara communication failure." + e);
        }

        // the username is kept case-sensitive only for digest authentication
        if (niagaraClient.isAuthenticationDigest(name)) {
            this.username = name;
        } else {
            // The lower-cased name is only stored; Niagara login above already used the name as
            // typed.
            this.username = name.toLowerCase();
        }
        this.password = pass;
        this.userGroups = new ArrayList<>();

        // Fields are filled even on a failed login; JAAS only calls commit after success.
        return isSuccessfulLogin;
    }

    @Override
    public boolean logout() {
        try {
            // A failed Niagara logout is only logged, so the principals are still removed and
            // logout reports success.
            logoutNiagara();
        } catch (IOException e) {
            EvoLogger.warning("Logout from Niagara failed.", e);
        }
        subject.getPrincipals().remove(userPrincipal);
        subject.getPrincipals().remove(rolePrincipal);
        return true;
    }

    /**
     * Login to Niagara Server.
     * @param username User name provided via login screen
     * @param password User-provided password via login screen
     * @return true if login is successful, false otherwise.
     */
    private boolean loginNiagaraServer(String username, String password) {
        // Reset first so a failed attempt never leaves an earlier session ID behind.
        this.niagaraSessionId = null;

        try {
            niagaraSessionId = niagaraClient.loginNiagara(username, password);
        } catch(LoginException e) {
            // a failed login leaves the session ID null
        }

        // Success is defined only by a session ID being returned.
        return (niagaraSessionId != null);
    }

    /**
     * Send the logout request to the Niagara Server.
     * @throws IOException If the call to the REST API failed.
     */
    private void logoutNiagara() throws IOException {
        niagaraClient.logoutNiagara(niagaraSessionId);
    }

    /**
     * Uses the REST API in the underlying Niagara system to authenticate an admin and sets the system user
     * in the evo context to the current admin user.
     *
     * This also wraps the EvoContext's setUserPrincipal functionality.
     *
     * Use this sparingly!!
     *
     * @throws LoginException if the login fails
     */
    public void loginAsAdmin() throws LoginException {
        loginAsAdmin( true );
    }

    /**
     * Uses the REST API in the underlying Niagara system to authenticate an admin and sets the system user
     * in the evo context to the current admin user.
     *
     * This also wraps the EvoContext's setUserPrincipal functionality.
     *
     * If the login fails, it will wait 10 seconds and retry one more time. This can cause this call to run slowly so
     * tread carefully.
     *
     * Use this sparingly!!
     *
     * @param withRetry If the login fails, then retry one more time after 10 seconds.
     * @throws LoginException - if the login fails
     */
    public void loginAsAdmin(boolean withRetry ) throws LoginException {
        ConfigurationDto configuration = configurationService.getConfiguration();
        String adminUserName = configuration.getNiagaraAdminUserName();
        String adminPassword = configuration.getNiagaraAdminPassword();

        // Overwrites any user credentials held by this instance with the admin's.
        this.username = adminUserName;
        this.password = adminPassword;

        boolean isSuccessfulLogin = isLoggedInAndUserPrincipalSet();

        // Without retry, a failed login throws at once with no principal set.
        if (withRetry && !isSuccessfulLogin) {
            EvoLogger.warning( "Retry doing login..." );
            try {
                // An interrupt restores the flag and ends the login without a retry.
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                EvoLogger.warning( "Thread.sleep failed !" );
                Thread.currentThread().interrupt();
                throw new LoginException("Login interrupted");
            }
            isSuccessfulLogin = isLoggedInAndUserPrincipalSet();
        }
        if (!isSuccessfulLogin) {
            throw new LoginException("Login failed due to Niagara communication failure");
        }
    }

    /**
     * Logs in with the current username and password and, on success, sets the user principal
     * in the evo context.
     *
     * @return true if the login succeeded, false otherwise.
     */
    private boolean isLoggedInAndUserPrincipalSet() {
        boolean isSuccessfulLogin = loginNiagaraServer(username, password);
        if (isSuccessfulLogin) {
            // A local principal is used, so the subject and the userPrincipal field are left
            // unchanged.
            UserPrincipal userPrincipal = new UserPrincipal(username, password);
            userPrincipal.setNiagaraSessionId(niagaraSessionId);
            // set the userPrincipal in the context so that it can be accessed in other places without it
            // being passed in due to limitations in using Spring, combined with the Java login framework.
            EvoContext.setUserPrincipal(userPrincipal);
            return true;
        }
        return false;
    }

    public static void setApplicationContext(ApplicationContext applicationContext) {
        EnvironetLoginModule.applicationContext = applicationContext;
    }
}
