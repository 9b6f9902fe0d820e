// Stand-in for the ShopList server, which can't be had here: a small working server written from
// what ShopListActivity sends and reads. One command line and one reply line a connection,
// ISO-8859-1 both ways; one list a name (Global: the user name, Personlig: the user name followed
// by the device id), kept in memory.
// Run: java stubs/ShopListServer.java <port> <user:password>...
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopListServer extends Thread {
	static final String VERSION = "1.0.0.0";

	static class ShopItem {
		int itemNr;
		String itemName;
		boolean aktiv = true;
		int antal = 1;
		int itemType;
	}

	private final ServerSocket serverSocket;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, List<ShopItem>> lists = new HashMap<String, List<ShopItem>>();
	private int nextItemNr = 1;

	public ShopListServer(int port, String... users) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		for (String user : users) {
			int colon = user.indexOf(':');
			passwords.put(user.substring(0, colon), user.substring(colon + 1));
		}
		setDaemon(true);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void run() {
		while (true) {
			try (Socket skt = serverSocket.accept()) {
				BufferedReader input = new BufferedReader(new InputStreamReader(skt.getInputStream(), StandardCharsets.ISO_8859_1));
				PrintWriter output = new PrintWriter(new OutputStreamWriter(skt.getOutputStream(), StandardCharsets.ISO_8859_1), true);
				String command = input.readLine();
				if (command != null)
					output.println(answer(command));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ¤COMMAND:<name>:<password>:<imei>:<arguments>:COMMAND¤
	String answer(String command) {
		String[] tuple = command.replace("\u00a4", "").split(":", -1);
		String cmd = tuple[0];
		if (tuple.length < 5 || !cmd.equals(tuple[tuple.length - 1]))
			return "ERROR: 002 Felaktigt kommando";
		String name = tuple[1], imei = tuple[3];
		String user = name;
		if (!passwords.containsKey(name) && name.endsWith(imei))
			user = name.substring(0, name.length() - imei.length());
		if (!tuple[2].equals(passwords.get(user)))
			return "ERROR: 001";
		List<ShopItem> list = lists.computeIfAbsent(name, k -> new ArrayList<ShopItem>());
		if (cmd.equals("POSTSHOPLIST")) {
			Set<String> checked = new HashSet<String>();
			for (int i = 4; i < tuple.length - 1; i += 2)
				checked.add(tuple[i]);
			for (ShopItem item : list)
				item.aktiv = checked.contains(String.valueOf(item.itemNr));
		} else if (cmd.equals("POSTNEWSHOPITEM")) {
			// <name>:<type>: adds the item or sets its type; <name>:<type>:<itemnr>: edits that item.
			ShopItem item = find(list, tuple[4]);
			for (ShopItem edited : list)
				if (tuple.length > 7 && tuple[6].equals(String.valueOf(edited.itemNr)))
					item = edited;
			if (item == null) {
				item = new ShopItem();
				item.itemNr = nextItemNr++;
				list.add(item);
			}
			item.itemName = tuple[4];
			item.itemType = Integer.parseInt(tuple[5]);
		} else if (cmd.equals("DELETESHOPITEM")) {
			ShopItem item = find(list, tuple[4]);
			if (item == null)
				return "ERROR: 003 Artikeln " + tuple[4] + " finns inte.";
			list.remove(item);
		} else if (!cmd.equals("LOGIN")) {
			return "ERROR: 002 Ok\u00e4nt kommando " + cmd;
		}
		StringBuilder reply = new StringBuilder("\u00a4RETSERVERVERSION:" + VERSION + ":RETSERVERVERSION\u00a4\u00a4RETITEMLIST:");
		for (ShopItem item : list)
			reply.append(item.itemNr + ":" + item.itemName + ":" + (item.aktiv ? 1 : 0) + ":" + item.antal + ":" + item.itemType + ":");
		return reply.append("RETITEMLIST\u00a4").toString();
	}

	private static ShopItem find(List<ShopItem> list, String itemName) {
		for (ShopItem item : list)
			if (item.itemName.equals(itemName))
				return item;
		return null;
	}

	public static void main(String[] args) throws IOException {
		ShopListServer server = new ShopListServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("ShopList stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
