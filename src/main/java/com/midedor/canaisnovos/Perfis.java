/*
 * Profiles live in the private SharedPreferences file PREFS_PERFIS. The main profile has the empty
 * id and the kids profile the fixed ID_INFANTIL; neither can be deleted. Created profiles get ids
 * p1, p2 and so on, kept as parallel newline-joined lists under "ids" and "lista". The key "ativo"
 * holds the active id, which prefsName uses to give each profile its own files. Every write uses
 * commit, so it is stored before the call returns.
 */
package com.midedor.canaisnovos;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class Perfis {

	public static final String PREFS_PERFIS = "perfis";
	public static final String ID_INFANTIL = "infantil";
	public static final String NOME_INFANTIL = "Infantil";
	public static final String NOME_PRINCIPAL = "Principal";

	private Perfis() {}

	public static String getAtivo(Context ctx) {
		// An absent key reads as the empty string, meaning the main profile.
		return ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).getString("ativo", "");
	}

	public static boolean ehInfantil(Context ctx) {
		return ID_INFANTIL.equals(getAtivo(ctx));
	}

	public static String getAvatar(Context ctx, String perfilId) {
		String id = (perfilId == null) ? "" : perfilId;
		String salvo = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).getString("avatar_" + id, null);
		if (salvo != null) return salvo;
		// A stored value, even an empty one, wins. Only the kids profile has a built-in default
		// avatar.
		if (ID_INFANTIL.equals(id)) return "art_bob_esponja";
		return "";
	}

	public static void setAvatar(Context ctx, String perfilId, String avatarId) {
		String id = (perfilId == null) ? "" : perfilId;
		// A null avatar is saved as the empty string, which getAvatar then returns as is instead
		// of using the kids default.
		String val = (avatarId == null) ? "" : avatarId;
		ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).edit().putString("avatar_" + id, val).commit();
	}

	public static String getNomeAtivo(Context ctx) {
		String id = getAtivo(ctx);
		return nomeDe(ctx, id);
	}

	public static String nomeDe(Context ctx, String id) {
		if (id == null || id.length() == 0) {
			String nome = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).getString("nome_principal", "");
			// A blank saved main name falls back to NOME_PRINCIPAL; " Casa " is returned as
			// "Casa".
			if (nome != null && nome.trim().length() > 0) return nome.trim();
			return NOME_PRINCIPAL;
		}
		if (ID_INFANTIL.equals(id)) return NOME_INFANTIL;
		List<String> ids = listarIds(ctx);
		List<String> nomes = listarNomes(ctx);
		// The id is matched by position in the parallel lists, stopping at the shorter one. An
		// unknown id yields NOME_PRINCIPAL, not null.
		for (int i = 0; i < ids.size() && i < nomes.size(); i++) {
			if (id.equals(ids.get(i))) return nomes.get(i);
		}
		return NOME_PRINCIPAL;
	}

	// Per-profile prefs file name; the main profile keeps the plain name.
	public static String prefsName(Context ctx, String tipo) {
		String id = getAtivo(ctx);
		// With active id p3 and tipo "favoritos", the result is "p_p3_favoritos".
		if (id == null || id.length() == 0) return tipo;
		return "p_" + id + "_" + tipo;
	}

	// Ids ("ids") and names ("lista") are stored as parallel newline-separated lists.
	public static List<String> listarIds(Context ctx) {
		List<String> ids = new ArrayList<String>();
		String s = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).getString("ids", "");
		if (s == null || s.length() == 0) return ids;
		// "p1\np2" splits into [p1, p2], and an absent key gives an empty list.
		String[] parts = s.split("\n");
		for (String x : parts) {
			x = x.trim();
			if (x.length() > 0) ids.add(x);
		}
		return ids;
	}

	public static List<String> listarNomes(Context ctx) {
		List<String> nomes = new ArrayList<String>();
		String s = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).getString("lista", "");
		if (s == null || s.length() == 0) return nomes;
		// criar and renomear only ever write trimmed, non-empty names, which keeps index i of both
		// lists paired.
		String[] parts = s.split("\n");
		for (String x : parts) {
			x = x.trim();
			if (x.length() > 0) nomes.add(x);
		}
		return nomes;
	}

	public static List<String[]> listar(Context ctx) {
		List<String[]> lista = new ArrayList<String[]>();
		// Main and kids always come first as {id, name} pairs, followed by created profiles in
		// creation order.
		lista.add(new String[]{"", nomeDe(ctx, "")});
		lista.add(new String[]{ID_INFANTIL, NOME_INFANTIL});
		List<String> ids = listarIds(ctx);
		List<String> nomes = listarNomes(ctx);
		for (int i = 0; i < ids.size() && i < nomes.size(); i++) {
			lista.add(new String[]{ids.get(i), nomes.get(i)});
		}
		return lista;
	}

	public static String criar(Context ctx, String nome) {
		if (nome == null) return null;
		nome = nome.trim();
		if (nome.length() == 0) return null;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE);
		// The counter starts at 1 and only grows, so deleted ids are never reused: after creating
		// p1 and p2 and deleting p1, the next id is p3.
		int contador = sp.getInt("contador", 1);
		String id = "p" + contador;
		List<String> ids = listarIds(ctx);
		List<String> nomes = listarNomes(ctx);
		ids.add(id);
		nomes.add(nome);
		StringBuilder bId = new StringBuilder();
		StringBuilder bNome = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) { bId.append("\n"); bNome.append("\n"); }
			bId.append(ids.get(i));
			bNome.append(nomes.get(i));
		}
		sp.edit().putString("ids", bId.toString()).putString("lista", bNome.toString()).putInt("contador", contador + 1).commit();
		return id;
	}

	public static boolean trocar(Context ctx, String id) {
		if (id == null) id = "";
		// Returns false without writing when the id is already active. A null id means the main
		// profile.
		if (id.equals(getAtivo(ctx))) return false;
		ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).edit().putString("ativo", id).commit();
		return true;
	}

	public static void setNomePrincipal(Context ctx, String nome) {
		String trimmed = (nome == null) ? "" : nome.trim();
		ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE).edit().putString("nome_principal", trimmed).commit();
	}

	public static boolean renomear(Context ctx, String id, String novoNome) {
		if (novoNome == null) return false;
		String trimmed = novoNome.trim();
		if (trimmed.length() == 0) return false;
		if (id == null) id = "";
		// The kids name is fixed, and the empty id renames the main profile through its own key.
		if (ID_INFANTIL.equals(id)) return false;
		if (id.length() == 0) {
			setNomePrincipal(ctx, trimmed);
			return true;
		}
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE);
		List<String> ids = listarIds(ctx);
		List<String> nomes = listarNomes(ctx);
		int idx = -1;
		for (int i = 0; i < ids.size(); i++) {
			if (id.equals(ids.get(i))) { idx = i; break; }
		}
		// An id missing from "ids", or one without a paired name, leaves storage untouched.
		if (idx < 0 || idx >= nomes.size()) return false;
		nomes.set(idx, trimmed);
		// Only "lista" is rewritten, because the id order does not change.
		StringBuilder bNome = new StringBuilder();
		for (int i = 0; i < nomes.size(); i++) {
			if (i > 0) bNome.append("\n");
			bNome.append(nomes.get(i));
		}
		sp.edit().putString("lista", bNome.toString()).commit();
		return true;
	}

	public static boolean excluir(Context ctx, String id) {
		if (id == null) return false;
		if (id.length() == 0) return false;
		if (ID_INFANTIL.equals(id)) return false;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_PERFIS, Context.MODE_PRIVATE);
		List<String> ids = listarIds(ctx);
		List<String> nomes = listarNomes(ctx);
		int idx = -1;
		for (int i = 0; i < ids.size(); i++) {
			if (id.equals(ids.get(i))) { idx = i; break; }
		}
		if (idx < 0) return false;
		ids.remove(idx);
		if (idx < nomes.size()) nomes.remove(idx);
		StringBuilder bId = new StringBuilder();
		StringBuilder bNome = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) { bId.append("\n"); bNome.append("\n"); }
			bId.append(ids.get(i));
			bNome.append(nomes.get(i));
		}
		SharedPreferences.Editor ed = sp.edit().putString("ids", bId.toString()).putString("lista", bNome.toString());
		ed.remove("avatar_" + id);
		ed.commit();
		// Clears this profile's data files, named the same way prefsName builds them for its id.
		String[] tipos = {"continuar_assistindo", "favoritos", "canais_escondidos", "contagens"};
		for (String tipo : tipos) {
			ctx.getSharedPreferences("p_" + id + "_" + tipo, Context.MODE_PRIVATE).edit().clear().commit();
		}
		// Deleting the active profile switches back to main, so prefsName stops pointing at the
		// cleared files.
		if (id.equals(getAtivo(ctx))) {
			trocar(ctx, "");
		}
		return true;
	}
}
