/*
 * Maps three-digit FTP reply codes, held as strings, to short English descriptions so that a code
 * read from a server reply can be turned into readable text for logs or error messages. The table
 * is built once in the static initializer and is only read afterwards, through getDescription. The
 * private constructor means the class is never instantiated, so everything is reached statically.
 * The entries follow the FTP reply code convention: 1xx preliminary, 2xx completion, 3xx more
 * input needed, 4xx transient failure, 5xx permanent failure.
 */
package com.telnolia.integrator.components.ftp;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Descrição de liberações do protocolo FTP.
 * </p>
 */
public final class FTPReply {
	//Mapeamento das respostas FTP.
	
	private static final Map<String, String> DESCRIPTIONS; //correlacao codigo x descricao
	
	static {
		// The map is filled only here, during class initialization, and no code in the class adds
		// or removes entries later. Descriptions are fixed text, so the variable parts of a real
		// reply are not reproduced: the minutes in 120, the address in 227, 228 and 229, the
		// system name in 215 and the pathname in 257. The 100 entry describes the whole 1xx series
		// rather than a single reply. A new code needs one more put with its three-digit string
		// key; repeating a key silently replaces the earlier text.
		DESCRIPTIONS = new HashMap<String, String>();
		
		/* 100 Series
				The requested action is being initiated, expect
	               another reply before proceeding with a new command. */
		DESCRIPTIONS.put("100", "Series: The requested action is being initiated, expect another reply before proceeding with a new command");
		//110 Restart marker reply.
	    DESCRIPTIONS.put("110", "Restart marker reply");
	    /* 120 Service ready in nnn minutes. */
	    DESCRIPTIONS.put("120", "Service ready in a few minutes");
	    /* 125 Data connection already open; transfer starting. */
	    DESCRIPTIONS.put("125", "Data connection already open; transfer starting");
	    /* 150 File status okay; about to open data connection. */
	    DESCRIPTIONS.put("150", "File status okay; about to open data connection");
	 
	    /* 200 Command okay. */
	    DESCRIPTIONS.put("200", "Command okay");
	    /* 202 Command not implemented, superfluous at this site. */
	    DESCRIPTIONS.put("202", "Command not implemented, superfluous at this site");
	    /* 211 System status, or system help reply. */
	    DESCRIPTIONS.put("211", "System status, or system help reply");
	    /* 212 Directory status. */
	    DESCRIPTIONS.put("212", "Directory status");
	    /* 213 File status. */
	    DESCRIPTIONS.put("213", "File status");
	    /* 214 Help message. */
	    DESCRIPTIONS.put("214", "Help message");
	    /* 215 NAME system type, where NAME is an official system name from the
	       list in the Assigned Numbers document. */
	    DESCRIPTIONS.put("215", "System type");
	    /* 220 Service ready for new user. */
	    DESCRIPTIONS.put("220", "Service ready for new user");
	    /* 221 Service closing control connection. Logged out if appropriate. */
	    DESCRIPTIONS.put("221", "Service closing control connection");
	    /* 225 Data connection open; no transfer in progress. */
	    DESCRIPTIONS.put("225", "Data connection open; no transfer in progress");
	    /* 226 Closing data connection. Requested file action successful (for
	       example, file transfer or file abort). */
	    DESCRIPTIONS.put("226", "Closing data connection: requested file action successful");
	    /* 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2). */
	    DESCRIPTIONS.put("227", "Entering Passive Mode");
	    /* 228 Entering Long Passive Mode (h1,h2,h3,...,p1,p2,...). */
	    DESCRIPTIONS.put("228", "Entering Long Passive Mode");
	    /* 229 Entering Extended Passive Mode (|||port|). */
	    DESCRIPTIONS.put("229", "Entering Extended Passive Mode");
	    /* 230 User logged in, proceed. Logged out if appropriate. */
	    DESCRIPTIONS.put("230", "User logged in, proceed");
	    /* 231 User logged out; service terminated. */
	    DESCRIPTIONS.put("231", "User logged out; service terminated");
	    /* 232 Logout command noted, will complete when transfer done. */
	    DESCRIPTIONS.put("232", "Logout command noted, will complete when transfer done");
	    /* 250 Requested file action okay, completed. */
	    DESCRIPTIONS.put("250", "Requested file action okay, completed");
	    /* 257 "PATHNAME" created. */
	    DESCRIPTIONS.put("257", "Directory created");
	 
	    /* 331 User name okay, need password. */
	    DESCRIPTIONS.put("331", "User name okay, need password");
	    /* 332 Need account for login. */
	    DESCRIPTIONS.put("332", "Need account for login");
	    /* 350 Requested file action pending further information. */
	    DESCRIPTIONS.put("350", "Requested file action pending further information");
	 
	    /* 421 Service not available, closing control connection. This may be a
	       reply to any command if the service knows it must shut down. */
	    DESCRIPTIONS.put("421", "Service not available, closing control connection (service shutting down?)");
	    /* 425 Can't open data connection. */
	    DESCRIPTIONS.put("425", "Can't open data connection");
	    /* 426 Connection closed; transfer aborted. */
	    DESCRIPTIONS.put("426", "Connection closed; transfer aborted");
	    /* 434 Requested host unavailable. */
	    DESCRIPTIONS.put("434", "Requested host unavailable");
	    /* 450 Requested file action not taken. File unavailable (e.g., file
	       busy). */
	    DESCRIPTIONS.put("450", "Requested file action not taken: file unavailable (e.g., file busy)");
	    /* 451 Requested action aborted. Local error in processing. */
	    DESCRIPTIONS.put("451", "Requested action aborted: local error in processing");
	    /* 452 Requested action not taken. Insufficient storage space in system. */
	    DESCRIPTIONS.put("452", "Requested action not taken: insufficient storage space in system");
	 
	    /* 500 Syntax error, command unrecognized. This may include errors such
	       as command line too long. */
	    DESCRIPTIONS.put("500", "Syntax error, command unrecognized (command line too long?)");
	    /* 501 Syntax error in parameters or arguments. */
	    DESCRIPTIONS.put("501", "Syntax error in parameters or arguments");
	    /* 502 Command not implemented. */
	    DESCRIPTIONS.put("502", "Command not implemented");
	    /* 503 Bad sequence of commands. */
	    DESCRIPTIONS.put("503", "Bad sequence of commands");
	    /* 504 Command not implemented for that parameter. */
	    DESCRIPTIONS.put("504", "Command not implemented for that parameter");
	    /* 530 Not logged in. */
	    DESCRIPTIONS.put("530", "Not logged in");
	    /* 532 Need account for storing files. */
	    DESCRIPTIONS.put("532", "Need account for storing files");
	    /* 550 Requested action not taken. File unavailable (e.g., file not
	       found, no access). */
	    DESCRIPTIONS.put("550", "Requested action not taken: file unavailable (file not found or no access)");
	    /* 551 Requested action aborted. Page type unknown. */
	    DESCRIPTIONS.put("551", "Requested action aborted: page type unknown");
	    /* 552 Requested file action aborted. Exceeded storage allocation (for
	       current directory or dataset). */
	    DESCRIPTIONS.put("552", "Requested file action aborted: exceeded storage allocation (for current directory or dataset)");
	    /* 553 Requested action not taken. File name not allowed. */
	    DESCRIPTIONS.put("553", "Requested action not taken: file name not allowed");
 	}
	
	//construtor padrao ninguem usa
	private FTPReply() {
		
	}

	//procura e devolve a descricao de um dado codigo FTP
	public static String getDescription(String code) {
		// Looks up by exact string equality. getDescription("550") gives the file-unavailable
		// text, but "550 " with a trailing space, "55", or a code absent from the table such as
		// "300" returns null, so callers must handle null. A null code also returns null, because
		// no null key is stored.
		return DESCRIPTIONS.get(code);
	}

}
