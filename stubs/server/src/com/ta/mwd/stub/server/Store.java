// Stand-in for the app's JSON server (see README "Stand-ins"): the in-memory data behind
// StandInServer, loaded fresh from stubs/server/seed.json on every start.
package com.ta.mwd.stub.server;

import com.google.gson.Gson;
import com.ta.mwd.model.Department;
import com.ta.mwd.model.EvalCreateStageTwo;
import com.ta.mwd.model.Facility;
import com.ta.mwd.model.Installation;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.Note;
import com.ta.mwd.model.ObservationSelected;
import com.ta.mwd.model.Observation;
import com.ta.mwd.model.Org;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.PatientDocumentation;
import com.ta.mwd.model.ReportNotification;
import com.ta.mwd.model.Session;
import com.ta.mwd.model.Setting;
import com.ta.mwd.model.User;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundAnalysis;
import com.ta.mwd.model.WoundEvaluation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds all in-memory state from the seed JSON read through Gson, then serves lookups and updates
 * over maps keyed by lower-case username, department id, patient UUID, wound id and evaluation id.
 * The constructor's order matters: departments are indexed before patients are placed in them, and
 * accounts exist before seeded notes look up their authors through user(). newWound and newEval
 * keep a given id or take the next counter value, and always raise the counter to at least that
 * id, so seeding wound 7 makes the next generated wound 8. Each new evaluation gets its thumbnail
 * and analysis from Images at once. selectionsForForm groups chosen options under their parent
 * field through parentOfOption, and merge copies fields reflectively across the whole class chain.
 */
final class Store {

    // ---- seed file shape (model classes where the app has one) ----
    static class Seed {
        int maxRetries;
        Map<String, String> settings;
        Map<String, Map<String, String>> installationSettings;   // an installation's own values over settings
        List<Installation> installations;
        List<Facility> facilities;
        List<SeedUser> users;
        Org org;
        List<SeedList> mailingLists;
        List<SeedPatient> patients;
    }
    static class SeedUser { String username, password, email; List<String> installations; List<Integer> facilityIds; User user; }
    static class SeedList { Integer listId; String listDesc; List<Integer> userIds; }
    static class SeedPatient { String installation; Patient patient; List<Integer> departmentIds; PatientDocumentation documentation; List<SeedWound> wounds; }
    static class SeedWound { Integer woundId; BigDecimal sitex, sitey; Integer modelId; String location; List<SeedEval> evaluations; List<SeedNote> notes; }
    static class SeedEval { Integer woundEvaluationId; double daysAgo; Integer userId; Boolean debridement; String image; BigDecimal depth; List<ObservationSelected> selections; List<Integer> dressings; }
    static class SeedNote { Integer userId; double daysAgo; String note; }

    // ---- live records ----
    static class Account { SeedUser seed; int attempts; String tempPassword; }
    static class SessionRec { Session session; Account account; String installation; long lastUsed; }
    static class PatientRec { Patient patient; String installation; PatientDocumentation documentation; }
    static class WoundRec { Wound wound; String installation; final List<EvalRec> evals = new ArrayList<>(); final List<Note> notes = new ArrayList<>(); }
    static class EvalRec {
        WoundEvaluation eval; WoundRec wound; byte[] image; String thumbBase64; WoundAnalysis analysis;
        List<ObservationSelected> selections = new ArrayList<>(); List<Integer> dressings = new ArrayList<>();
        EvalCreateStageTwo stageTwo;
    }

    final Path root;
    final Seed seed;
    final Map<String, Account> accounts = new LinkedHashMap<>();          // by lower-case username
    final Map<UUID, SessionRec> sessions = new HashMap<>();
    final Map<UUID, PatientRec> patients = new LinkedHashMap<>();
    final Map<Integer, WoundRec> wounds = new LinkedHashMap<>();
    final Map<Integer, EvalRec> evals = new LinkedHashMap<>();
    final Map<Integer, Department> departments = new HashMap<>();
    final Map<Integer, Integer> parentOfOption = new HashMap<>();        // option obsId -> obsId of the field it belongs to
    final List<String> outbox = new ArrayList<>();                      // e-mails "sent"
    final List<MWCContainer> audits = new ArrayList<>();
    final List<ReportNotification> notifications = new ArrayList<>();
    int nextWoundId, nextEvalId, nextPortalUserId = 1000;

    Store(Path root, Gson gson) throws IOException {
        this.root = root;
        this.seed = gson.fromJson(Files.readString(root.resolve("stubs/server/seed.json"), StandardCharsets.UTF_8), Seed.class);
        long now = System.currentTimeMillis();
        for (Facility f : seed.facilities) {
            if (f.getDepartmentList() != null) for (Department d : f.getDepartmentList()) departments.put(d.getDepartmentId(), d);
        }
        for (SeedUser u : seed.users) {
            List<Facility> facilities = new ArrayList<>();
            for (Facility f : seed.facilities) if (u.facilityIds.contains(f.getFacilityId())) facilities.add(f);
            u.user.setFacilityList(facilities);
            Account a = new Account();
            a.seed = u;
            accounts.put(u.username.toLowerCase(), a);
        }
        indexOptions(seed.org.getObservationList(), null);
        for (SeedPatient sp : seed.patients) {
            PatientRec p = new PatientRec();
            p.patient = sp.patient;
            p.installation = sp.installation;
            p.documentation = sp.documentation;
            placeInDepartments(p.patient, sp.departmentIds);
            patients.put(p.patient.getPatientId(), p);
            if (sp.wounds == null) continue;
            for (SeedWound sw : sp.wounds) {
                WoundRec w = newWound(sw.woundId, p, sw.sitex, sw.sitey, sw.modelId);
                w.wound.setLocation(sw.location);
                for (SeedEval se : sw.evaluations) {
                    EvalRec e = newEval(se.woundEvaluationId, w, now - (long) (se.daysAgo * 86_400_000L), se.userId,
                            se.debridement, Files.readAllBytes(root.resolve("stubs/server/images").resolve(se.image)));
                    e.analysis.setDepth(se.depth);
                    if (se.selections != null) e.selections = se.selections;
                    if (se.dressings != null) e.dressings = se.dressings;
                }
                if (sw.notes != null) for (SeedNote sn : sw.notes) addNote(w, user(sn.userId), sn.note, now - (long) (sn.daysAgo * 86_400_000L));
            }
        }
    }

    private void indexOptions(List<Observation> list, Integer parent) {
        if (list == null) return;
        for (Observation o : list) {
            if (parent != null) parentOfOption.put(o.getObsId(), parent);
            indexOptions(o.getObsList(), o.getObsId());
        }
    }

    /** Sets the patient's deptList and facilityList from department ids. */
    void placeInDepartments(Patient patient, List<Integer> departmentIds) {
        List<Department> depts = new ArrayList<>();
        Map<Integer, Facility> facilities = new LinkedHashMap<>();
        if (departmentIds != null) for (Integer id : departmentIds) {
            Department d = departments.get(id);
            if (d == null) continue;
            depts.add(d);
            Facility f = facilities.computeIfAbsent(d.getFacilityId(), fid -> {
                Facility src = facility(fid), copy = new Facility();
                copy.setFacilityId(fid);
                copy.setFacilityName(src.getFacilityName());
                copy.setFacilityDescription(src.getFacilityDescription());
                copy.setDepartmentList(new LinkedHashSet<>());
                copy.setDepartmentIds(new LinkedHashSet<>());
                return copy;
            });
            f.getDepartmentList().add(d);
            f.getDepartmentIds().add(id);
        }
        patient.setDeptList(depts);
        patient.setFacilityList(new ArrayList<>(facilities.values()));
    }

    Facility facility(Integer id) {
        for (Facility f : seed.facilities) if (f.getFacilityId().equals(id)) return f;
        throw new IllegalArgumentException("no facility " + id);
    }

    Installation installation(String key) {
        for (Installation i : seed.installations) if (i.getInstallation().equals(key)) return i;
        return null;
    }

    Account accountByEmail(String email) {
        for (Account a : accounts.values()) if (a.seed.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    User user(Integer userId) {
        for (Account a : accounts.values()) if (a.seed.user.getUserId().equals(userId)) return a.seed.user;
        return null;
    }

    Map<String, Setting> settingMap(String installation) {
        Map<String, String> values = new LinkedHashMap<>(seed.settings);
        if (seed.installationSettings != null && seed.installationSettings.get(installation) != null)
            values.putAll(seed.installationSettings.get(installation));
        Map<String, Setting> map = new LinkedHashMap<>();
        values.forEach((name, value) -> {
            Setting s = new Setting();
            s.setSettingName(name);
            s.setSettingValue(value);
            map.put(name, s);
        });
        return map;
    }

    WoundRec newWound(Integer woundId, PatientRec p, BigDecimal sitex, BigDecimal sitey, Integer modelId) {
        WoundRec w = new WoundRec();
        w.installation = p.installation;
        w.wound = new Wound();
        w.wound.setWoundId(woundId != null ? woundId : ++nextWoundId);
        nextWoundId = Math.max(nextWoundId, w.wound.getWoundId());
        w.wound.setPatientId(p.patient.getPatientId());
        w.wound.setSitex(sitex);
        w.wound.setSitey(sitey);
        w.wound.setModelId(modelId);
        wounds.put(w.wound.getWoundId(), w);
        return w;
    }

    /** A new evaluation of a wound: stores the image, its thumbnail and its analysis. */
    EvalRec newEval(Integer evalId, WoundRec w, long created, Integer userId, Boolean debridement, byte[] image) throws IOException {
        EvalRec e = new EvalRec();
        e.wound = w;
        e.image = image;
        e.eval = new WoundEvaluation();
        e.eval.setWoundEvaluationId(evalId != null ? evalId : ++nextEvalId);
        nextEvalId = Math.max(nextEvalId, e.eval.getWoundEvaluationId());
        e.eval.setWoundId(w.wound.getWoundId());
        e.eval.setCreated(created);
        e.eval.setUserId(userId);
        e.eval.setDebridement(debridement);
        e.thumbBase64 = Images.base64(Images.thumbnail(image));
        e.analysis = Images.analyse(image);
        e.analysis.setWoundEvaluationId(e.eval.getWoundEvaluationId());
        w.evals.add(e);
        evals.put(e.eval.getWoundEvaluationId(), e);
        return e;
    }

    /** The evaluation of the same wound made just before this one, or null. */
    EvalRec previous(EvalRec e) {
        EvalRec prev = null;
        for (EvalRec o : e.wound.evals) {
            if (o != e && o.eval.getCreated() <= e.eval.getCreated() && (prev == null || o.eval.getCreated() > prev.eval.getCreated())) prev = o;
        }
        return prev;
    }

    EvalRec latest(WoundRec w) {
        EvalRec last = null;
        for (EvalRec e : w.evals) if (last == null || e.eval.getCreated() >= last.eval.getCreated()) last = e;
        return last;
    }

    Note addNote(WoundRec w, User author, String text, long created) {
        Note n = new Note();
        n.setWoundId(w.wound.getWoundId());
        n.setUserId(author != null ? author.getUserId() : null);
        n.setNote(text);
        n.setUser(author);
        n.setCreated(created);
        w.notes.add(n);
        return n;
    }

    /** The selections of an evaluation as the documentation form prefills them: one entry per field, chosen options in selectedIds. */
    List<ObservationSelected> selectionsForForm(EvalRec e) {
        Map<Integer, ObservationSelected> byField = new LinkedHashMap<>();
        for (ObservationSelected s : e.selections) {
            Integer field = parentOfOption.get(s.getObservationId());
            if (field == null) {                     // a typed field carries its own value
                byField.put(s.getObservationId(), s);
                continue;
            }
            ObservationSelected f = byField.computeIfAbsent(field, id -> {
                ObservationSelected o = new ObservationSelected();
                o.setObservationId(id);
                o.setSelectedIds(new ArrayList<>());
                return o;
            });
            f.getSelectedIds().add(s.getObservationId());
        }
        return new ArrayList<>(byField.values());
    }

    /** Copies every non-null, non-primitive field of from onto to, except the named ones. */
    static <T> void merge(T from, T to, String... except) {
        try {
            for (Class<?> k = from.getClass(); k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || List.of(except).contains(f.getName())) continue;
                    f.setAccessible(true);
                    Object v = f.get(from);
                    if (v != null) f.set(to, v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
