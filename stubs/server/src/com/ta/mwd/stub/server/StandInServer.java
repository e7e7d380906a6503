// Stand-in for the app's JSON server (see README "Stand-ins"). The real server can't be had here;
// this one listens where the app's auth_endpoint / default_endpoint point (127.0.0.1:18080), reads
// each request as the app's MWCContainer and answers with the app's own model classes, working on
// in-memory data loaded from stubs/server/seed.json on every start().
package com.ta.mwd.stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ta.mwd.model.Department;
import com.ta.mwd.model.EmailList;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.Facility;
import com.ta.mwd.model.Installation;
import com.ta.mwd.model.Auth;
import com.ta.mwd.model.EvalCreateStageTwo;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.Note;
import com.ta.mwd.model.ObservationSelected;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.ReportNotification;
import com.ta.mwd.model.ReportStatusEnum;
import com.ta.mwd.model.Session;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.User;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;
import com.ta.mwd.stub.server.Store.Account;
import com.ta.mwd.stub.server.Store.EvalRec;
import com.ta.mwd.stub.server.Store.PatientRec;
import com.ta.mwd.stub.server.Store.SessionRec;
import com.ta.mwd.stub.server.Store.WoundRec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class StandInServer {

    public static final int PORT = 18080;
    private static final Gson GSON = new Gson();
    private static HttpServer http;
    private static ExecutorService executor;
    private static Store store;               // touched only on the executor's one thread once started

    private StandInServer() {
    }

    /** Starts (or restarts) the server with fresh data from the seed file. */
    public static synchronized void start() throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        store = new Store(root(), GSON);
        http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/mwd/auth", exchange -> serve(exchange, true));
        http.createContext("/mwd/api", exchange -> serve(exchange, false));
        executor = Executors.newSingleThreadExecutor();
        http.setExecutor(executor);
        http.start();
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/mwd/auth and /mwd/api; users:");
        for (Account a : store.accounts.values()) System.out.println("  " + a.seed.username + " / " + a.seed.password + "  " + a.seed.installations);
        Thread.currentThread().join();
    }

    /** E-mails the server has "sent" (temporary passwords, report notifications), oldest first. */
    public static synchronized List<String> outbox() { return new ArrayList<>(store.outbox); }

    /** AUDIT requests received, oldest first. */
    public static synchronized List<MWCContainer> audits() { return new ArrayList<>(store.audits); }

    /** Report notifications recorded, oldest first. */
    public static synchronized List<ReportNotification> notifications() { return new ArrayList<>(store.notifications); }

    /** The project directory: -Dstandin.root, else the nearest directory up from here with stubs/server/seed.json. */
    private static Path root() {
        String prop = System.getProperty("standin.root");
        if (prop != null) return Paths.get(prop);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs/server/seed.json"))) return p;
        }
        throw new IllegalStateException("stubs/server/seed.json not found");
    }

    private static void serve(HttpExchange ex, boolean authEndpoint) throws IOException {
        MWCContainer reply;
        try {
            MWCContainer req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), MWCContainer.class);
            synchronized (StandInServer.class) {
                reply = handle(req, authEndpoint);
            }
        } catch (Exception e) {
            reply = new MWCContainer();
            fail(reply, "The server could not process the request.");
            reply.setResponseDevMessage(e.toString());
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static MWCContainer fail(MWCContainer reply, String userMessage) {
        reply.setResponseStatus(StatusEnum.FAILURE);
        reply.setResponseUserMessage(userMessage);
        return reply;
    }

    private static MWCContainer ok(MWCContainer reply) {
        reply.setResponseStatus(StatusEnum.SUCCESS);
        return reply;
    }

    private static MWCContainer handle(MWCContainer req, boolean authEndpoint) throws IOException {
        MWCContainer reply = new MWCContainer();
        reply.setModule(req.getModule());
        reply.setOperation(req.getOperation());
        if (req.getModule() == null || req.getOperation() == null) return fail(reply, "The request names no module or operation.");
        if ((req.getModule() == ModuleEnum.AUTH) != authEndpoint) return fail(reply, "The request was sent to the wrong endpoint.");
        String op = req.getModule() + "/" + req.getOperation();
        switch (op) {
            case "AUTH/GET_USER_INSTALLATIONS": return userInstallations(req, reply);
            case "AUTH/BASIC_AUTH": return basicAuth(req, reply);
            case "AUTH/RESET_PASSWORD": return resetPassword(req, reply);
            case "AUTH/DELETE_SESSION": {
                SessionRec ended = req.getSession() == null ? null : store.sessions.remove(req.getSession().getSessionId());
                reply.setLogoutSuccessful(ended != null);
                return ended != null ? ok(reply) : fail(reply, "That session had already ended.");
            }
            case "AUDIT/LOG_UNCAUGHT_EXCEPTION":
            case "AUDIT/IDLE_TIMEOUT":                       // recorded even without a session: it may have ended
                store.audits.add(req);
                if (req.getOperation() == OpEnum.IDLE_TIMEOUT && req.getSession() != null) store.sessions.remove(req.getSession().getSessionId());
                return ok(reply);
            default:
        }
        SessionRec s = session(req, reply);
        if (s == null) return reply;
        switch (op) {
            case "SESSION/VALIDATE_SESSION": return ok(reply);
            case "PATIENT/GET_PATIENT_COUNT":
                reply.setPatientCount(findPatients(req, s, false).size());
                return ok(reply);
            case "PATIENT/GET_PATIENT_LIST": return page(req, reply, findPatients(req, s, false));
            case "PATIENT/SEARCH_PATIENT": return page(req, reply, findPatients(req, s, true));
            case "PATIENT/GET_PATIENT_DOCUMENTATION":
            case "PATIENT/GET_PATIENT": {
                PatientRec p = patient(req.getPatient(), s);
                if (p == null) return fail(reply, "The patient was not found.");
                reply.setPatient(p.patient);
                if (req.getOperation() == OpEnum.GET_PATIENT_DOCUMENTATION) reply.setPatientDocumentation(p.documentation);
                return ok(reply);
            }
            case "PATIENT/CREATE_PATIENT": return createPatient(req, reply, s);
            case "PATIENT/UPDATE_PATIENT": {
                PatientRec p = patient(req.getPatient(), s);
                if (p == null) return fail(reply, "The patient was not found.");
                Store.merge(req.getPatient(), p.patient, "patientId", "searchTerm");
                reply.setPatient(p.patient);
                return ok(reply);
            }
            case "PATIENT/UPDATE_PATIENT_DOCUMENTATION": {
                PatientRec p = patient(req.getPatient(), s);
                if (p == null) return fail(reply, "The patient was not found.");
                if (req.getPatientDocumentation() == null) return fail(reply, "No patient documentation was sent.");
                p.documentation = req.getPatientDocumentation();
                return ok(reply);
            }
            case "WOUND/GET_WOUND_LIST_FOR_PATIENT": return woundList(req, reply, s);
            case "WOUND/POST_WOUND_IMAGE2": return postWoundImage(req, reply, s);
            case "WOUND/GET_OBSERVATION_SELECTED": {
                Wound w = new Wound();
                if (req.getWound() != null) {
                    w.setWoundId(req.getWound().getWoundId());
                    EvalRec prev = eval(req.getWound().getMostRecentEvaluationId(), s);
                    if (prev != null) {
                        WoundEvaluation we = new WoundEvaluation();
                        we.setWoundEvaluationId(prev.eval.getWoundEvaluationId());
                        we.setSelectedObservations(store.selectionsForForm(prev));
                        we.setSelectedFormulary(new ArrayList<>(prev.dressings));
                        w.setWoundEvaluation(we);
                    }
                }
                reply.setWound(w);
                return ok(reply);
            }
            case "WOUND/UPDATE_WOUND_EVALUATION": return updateEvaluation(req, reply, s);
            case "WOUND/GET_WOUND_GALLERY_WITH_DATA": {
                WoundRec w = wound(req.getWound(), s);
                if (w == null) return fail(reply, "The wound was not found.");
                Wound out = new Wound();
                out.setWoundId(w.wound.getWoundId());
                out.setWoundEvaluationList(w.evals.stream().sorted(Comparator.comparing(e -> e.eval.getCreated()))
                        .map(e -> summary(e)).collect(Collectors.toList()));
                reply.setWound(out);
                return ok(reply);
            }
            case "WOUND/GET_WOUND_GALLERY_IMAGE": {
                EvalRec e = eval(req.getWound() == null || req.getWound().getWoundEvaluation() == null ? null
                        : req.getWound().getWoundEvaluation().getWoundEvaluationId(), s);
                if (e == null) return fail(reply, "The wound image was not found.");
                WoundEvaluation we = summary(e);
                we.setGalleryImageBase64(Images.base64(e.image));
                reply.setWound(woundWith(e, we));
                return ok(reply);
            }
            case "ANALYSIS/GET_ANALYSIS_FOR_WOUND": return analysis(req, reply, s);
            case "NOTE/GET_ALL_NOTES_FOR_WOUND": {
                WoundRec w = wound(req.getWound(), s);
                if (w == null) return fail(reply, "The wound was not found.");
                Wound out = new Wound();
                out.setWoundId(w.wound.getWoundId());
                out.setNoteList(w.notes.stream().sorted(Comparator.comparingLong(Note::getCreated)).collect(Collectors.toList()));
                reply.setWound(out);
                return ok(reply);
            }
            case "NOTE/CREATE_NOTE": {
                Note n = req.getNote();
                WoundRec w = n == null ? null : store.wounds.get(n.getWoundId());
                if (w == null || !w.installation.equals(s.installation)) return fail(reply, "The wound was not found.");
                if (n.getNote() == null || n.getNote().trim().isEmpty()) return fail(reply, "The note is empty.");
                User author = n.getUserId() != null && store.user(n.getUserId()) != null ? store.user(n.getUserId()) : s.account.seed.user;
                store.addNote(w, author, n.getNote().trim(), System.currentTimeMillis());
                return ok(reply);
            }
            case "EMAIL/GET_MAILING_LISTS": {
                Map<Integer, EmailList> lists = new LinkedHashMap<>();
                for (Store.SeedList l : store.seed.mailingLists) {
                    EmailList el = new EmailList();
                    el.setListId(l.listId);
                    el.setListDesc(l.listDesc);
                    Set<User> members = new LinkedHashSet<>();
                    for (Integer id : l.userIds) members.add(store.user(id));
                    el.setUserList(members);
                    lists.put(l.listId, el);
                }
                reply.setEmailListMap(lists);
                return ok(reply);
            }
            case "REPORT/SEND_URGENT_REPORT_NOTIFICATION": {
                EvalRec e = eval(req.getWound() == null || req.getWound().getWoundEvaluation() == null ? null
                        : req.getWound().getWoundEvaluation().getWoundEvaluationId(), s);
                PatientRec p = patient(req.getPatient(), s);
                if (e == null || p == null || !e.wound.wound.getPatientId().equals(p.patient.getPatientId())) {
                    return fail(reply, "The evaluation was not found for this patient.");
                }
                ReportNotification rn = new ReportNotification();
                rn.setPateintId(p.patient.getPatientId());
                rn.setReportStatus(ReportStatusEnum.URGENT);
                rn.setWoundEvaluationIds(List.of(e.eval.getWoundEvaluationId()));
                rn.setEmailListIds(store.seed.mailingLists.stream().map(l -> l.listId).collect(Collectors.toList()));
                return notify(rn, p, reply);
            }
            case "REPORT/SEND_REPORT_NOTIFICATION": {
                ReportNotification rn = req.getReportNotification();
                PatientRec p = rn == null ? null : store.patients.get(rn.getPateintId());
                if (p == null || !p.installation.equals(s.installation)) return fail(reply, "The patient was not found.");
                if (rn.getEmailListIds() == null || rn.getEmailListIds().isEmpty()) return fail(reply, "Choose at least one mailing list.");
                if (rn.getWoundEvaluationIds() == null || rn.getWoundEvaluationIds().isEmpty()) return fail(reply, "No evaluation was named.");
                for (Integer id : rn.getWoundEvaluationIds()) if (eval(id, s) == null) return fail(reply, "The evaluation was not found.");
                return notify(rn, p, reply);
            }
            default:
                return fail(reply, "The operation " + op + " is not supported.");
        }
    }

    // ---------------------------------------------------------------- auth and sessions

    private static Account account(MWCContainer req) {
        String username = req.getAuth() == null ? null : req.getAuth().getUsername();
        return username == null ? null : store.accounts.get(username.trim().toLowerCase());
    }

    private static Auth counts(Account a) {
        Auth auth = new Auth();
        auth.setUsername(a.seed.username);
        auth.setLoginAttempts(a.attempts);
        auth.setMaxRetries(store.seed.maxRetries);
        return auth;
    }

    private static boolean locked(Account a, MWCContainer reply) {
        if (a.attempts < store.seed.maxRetries) return false;
        reply.setFaultCode(FaultCode.MAX_LOGIN_ATTEMPTS_REACHED);
        reply.setAuth(counts(a));
        fail(reply, "This account is locked after " + a.attempts + " failed password attempts.");
        return true;
    }

    private static MWCContainer userInstallations(MWCContainer req, MWCContainer reply) {
        Account a = account(req);
        if (a == null) return fail(reply, "");             // the app shows "username not found" for an empty message
        if (locked(a, reply)) return reply;
        Auth auth = counts(a);
        List<Installation> installations = new ArrayList<>();
        for (String key : a.seed.installations) installations.add(store.installation(key));
        auth.setInstallations(installations);
        reply.setAuth(auth);
        reply.setUser(a.seed.user);
        reply.setInstallation(req.getInstallation());
        reply.setSettingMap(store.settingMap(req.getInstallation()));
        return ok(reply);
    }

    private static MWCContainer basicAuth(MWCContainer req, MWCContainer reply) {
        Account a = account(req);
        if (a == null) return fail(reply, "");
        if (!a.seed.installations.contains(req.getInstallation())) return fail(reply, "You are not a member of this organization.");
        if (locked(a, reply)) return reply;
        String password = req.getAuth().getPassword();
        if (password == null || !(password.equals(a.seed.password) || password.equals(a.tempPassword))) {
            a.attempts++;
            reply.setAuth(counts(a));
            int left = store.seed.maxRetries - a.attempts;
            return fail(reply, "The password is incorrect. " + (left > 0 ? left + " attempt" + (left == 1 ? "" : "s")
                    + " left before the account is locked." : "The account is now locked."));
        }
        a.attempts = 0;
        SessionRec s = new SessionRec();
        s.session = new Session();
        s.session.setSessionId(UUID.randomUUID());
        s.session.setValid(true);
        s.session.setOfflineMode(false);
        s.account = a;
        s.installation = req.getInstallation();
        s.lastUsed = System.currentTimeMillis();
        store.sessions.put(s.session.getSessionId(), s);
        reply.setUser(a.seed.user);
        reply.setSession(s.session);
        reply.setInstallation(s.installation);
        reply.setOrg(store.seed.org);
        reply.setSettingMap(store.settingMap(s.installation));
        return ok(reply);
    }

    private static MWCContainer resetPassword(MWCContainer req, MWCContainer reply) {
        String email = req.getAuth() == null ? null : req.getAuth().getEmail();
        Account a = email == null ? null : store.accountByEmail(email);
        if (a == null) return fail(reply, "No account uses that e-mail address.");
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < 10; i++) temp.append(chars.charAt(random.nextInt(chars.length())));
        a.tempPassword = temp.toString();
        store.outbox.add("To: " + a.seed.email + "\nSubject: Temporary password\n\nThe temporary password for "
                + a.seed.username + " is " + a.tempPassword);
        reply.setResponseUserMessage("A temporary password was sent to " + a.seed.email + ".");
        return ok(reply);
    }

    /** The caller's live session, or null after putting SESSION_INVALID / SESSION_EXPIRED on the reply. */
    private static SessionRec session(MWCContainer req, MWCContainer reply) {
        Session sent = req.getSession();
        SessionRec s = sent == null || sent.getSessionId() == null ? null : store.sessions.get(sent.getSessionId());
        if (s == null || (req.getInstallation() != null && !req.getInstallation().equals(s.installation))
                || (req.getUser() != null && req.getUser().getUserId() != null && !req.getUser().getUserId().equals(s.account.seed.user.getUserId()))) {
            reply.setFaultCode(FaultCode.SESSION_INVALID);
            fail(reply, "Your session is not valid. Please log in again.");
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - s.lastUsed > Long.parseLong(store.settingMap(s.installation).get("session_duration").getSettingValue()) * 60_000L) {
            store.sessions.remove(sent.getSessionId());
            reply.setFaultCode(FaultCode.SESSION_EXPIRED);
            fail(reply, "Your session has expired. Please log in again.");
            return null;
        }
        s.lastUsed = now;
        return s;
    }

    // ---------------------------------------------------------------- patients

    private static PatientRec patient(Patient sent, SessionRec s) {
        PatientRec p = sent == null || sent.getPatientId() == null ? null : store.patients.get(sent.getPatientId());
        return p != null && p.installation.equals(s.installation) ? p : null;
    }

    private static List<Patient> findPatients(MWCContainer req, SessionRec s, boolean search) {
        Set<Integer> depts = new HashSet<>();
        if (req.getPatient() != null && req.getPatient().getDeptList() != null) {
            for (Department d : req.getPatient().getDeptList()) depts.add(d.getDepartmentId());
        }
        String term = search && req.getPatient() != null && req.getPatient().getSearchTerm() != null
                ? req.getPatient().getSearchTerm().trim().toLowerCase() : "";
        List<Patient> found = new ArrayList<>();
        for (PatientRec p : store.patients.values()) {
            if (!p.installation.equals(s.installation)) continue;
            if (!depts.isEmpty() && p.patient.getDeptList().stream().noneMatch(d -> depts.contains(d.getDepartmentId()))) continue;
            if (!term.isEmpty() && !matches(p.patient, term)) continue;
            found.add(p.patient);
        }
        found.sort(Comparator.comparing((Patient p) -> p.getLastName().toLowerCase())
                .thenComparing(p -> p.getFirstName().toLowerCase()).thenComparing(p -> p.getPatientId().toString()));
        return found;
    }

    private static boolean matches(Patient p, String term) {
        String first = lower(p.getFirstName()), middle = lower(p.getMiddleName()), last = lower(p.getLastName());
        return first.contains(term) || middle.contains(term) || last.contains(term) || (first + " " + last).contains(term)
                || (last + ", " + first).contains(term) || lower(p.getMedicalRecordNumber()).contains(term);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    /** Page number `offset` of `limit` rows. */
    private static MWCContainer page(MWCContainer req, MWCContainer reply, List<Patient> all) {
        int limit = req.getLimit() == null || req.getLimit() <= 0 ? 100 : req.getLimit();
        int offset = req.getOffset() == null || req.getOffset() < 0 ? 0 : req.getOffset();
        int from = (int) Math.min((long) offset * limit, all.size());
        reply.setPatientList(new ArrayList<>(all.subList(from, Math.min(from + limit, all.size()))));
        reply.setOffset(offset);
        reply.setLimit(limit);
        return ok(reply);
    }

    private static MWCContainer createPatient(MWCContainer req, MWCContainer reply, SessionRec s) {
        Patient p = req.getPatient();
        if (p == null || blank(p.getFirstName()) || blank(p.getLastName()) || blank(p.getDateOfBirth()) || blank(p.getMedicalRecordNumber())) {
            return fail(reply, "First name, last name, date of birth and patient ID are required.");
        }
        for (PatientRec o : store.patients.values()) {
            if (o.installation.equals(s.installation) && p.getMedicalRecordNumber().trim().equalsIgnoreCase(lower(o.patient.getMedicalRecordNumber()))) {
                return fail(reply, "A patient with patient ID " + p.getMedicalRecordNumber().trim() + " already exists.");
            }
        }
        List<Integer> deptIds = new ArrayList<>();
        if (p.getFacilityList() != null) for (Facility f : p.getFacilityList()) {
            if (f.getDepartmentIds() != null) deptIds.addAll(f.getDepartmentIds());
            if (f.getDepartmentList() != null) for (Department d : f.getDepartmentList()) deptIds.add(d.getDepartmentId());
        }
        p.setPatientId(UUID.randomUUID());
        p.setMedicalRecordNumber(p.getMedicalRecordNumber().trim());
        p.setSearchTerm(null);
        if (p.getUserId() == null) p.setUserId(Boolean.TRUE.equals(p.getIsUser()) ? ++store.nextPortalUserId : 0);
        store.placeInDepartments(p, deptIds.stream().distinct().collect(Collectors.toList()));
        PatientRec rec = new PatientRec();
        rec.patient = p;
        rec.installation = s.installation;
        store.patients.put(p.getPatientId(), rec);
        reply.setPatient(p);
        return ok(reply);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---------------------------------------------------------------- wounds

    private static WoundRec wound(Wound sent, SessionRec s) {
        WoundRec w = sent == null || sent.getWoundId() == null ? null : store.wounds.get(sent.getWoundId());
        return w != null && w.installation.equals(s.installation) ? w : null;
    }

    private static EvalRec eval(Integer id, SessionRec s) {
        EvalRec e = id == null ? null : store.evals.get(id);
        return e != null && e.wound.installation.equals(s.installation) ? e : null;
    }

    private static WoundEvaluation summary(EvalRec e) {
        WoundEvaluation we = new WoundEvaluation();
        we.setWoundEvaluationId(e.eval.getWoundEvaluationId());
        we.setWoundId(e.eval.getWoundId());
        we.setCreated(e.eval.getCreated());
        we.setUserId(e.eval.getUserId());
        we.setDebridement(e.eval.getDebridement());
        we.setComplete(e.eval.getComplete());
        return we;
    }

    private static Wound woundWith(EvalRec e, WoundEvaluation we) {
        Wound w = new Wound();
        w.setWoundId(e.wound.wound.getWoundId());
        w.setPatientId(e.wound.wound.getPatientId());
        w.setWoundEvaluation(we);
        return w;
    }

    /**
     * The body-model picture of the app (res/drawable-nodpi) for the wound's model, with the app's
     * target marker at the wound's place, Base64.
     */
    private static String modelImage(Wound w) throws IOException {
        String name = Integer.valueOf(2).equals(w.getModelId()) ? "model_back.png" : "model_front.png";
        Path res = store.root.resolve("src/main/res");
        return Images.base64(Images.markedModel(Files.readAllBytes(res.resolve("drawable-nodpi").resolve(name)),
                Files.readAllBytes(res.resolve("drawable-xhdpi/place_target_target.png")), w.getSitex(), w.getSitey()));
    }

    private static MWCContainer woundList(MWCContainer req, MWCContainer reply, SessionRec s) throws IOException {
        PatientRec p = patient(req.getPatient(), s);
        if (p == null) return fail(reply, "The patient was not found.");
        List<Wound> list = new ArrayList<>();
        for (WoundRec w : store.wounds.values()) {
            if (!w.wound.getPatientId().equals(p.patient.getPatientId())) continue;
            Wound out = new Wound();
            out.setWoundId(w.wound.getWoundId());
            out.setPatientId(w.wound.getPatientId());
            out.setSitex(w.wound.getSitex());
            out.setSitey(w.wound.getSitey());
            out.setModelId(w.wound.getModelId());
            out.setLocation(w.wound.getLocation());
            out.setWoundEvaluationCount(w.evals.size());
            EvalRec last = store.latest(w);
            if (last != null) {
                out.setMostRecentEvaluationId(last.eval.getWoundEvaluationId());
                out.setMostRecentEvaluationDate(last.eval.getCreated());
                out.setMostRecentThumb(last.thumbBase64);
            }
            out.setModelImageBase64(modelImage(w.wound));
            list.add(out);
        }
        reply.setWoundList(list);
        return ok(reply);
    }

    private static MWCContainer postWoundImage(MWCContainer req, MWCContainer reply, SessionRec s) throws IOException {
        Wound sent = req.getWound();
        PatientRec p = patient(req.getPatient(), s);
        if (p == null) return fail(reply, "The patient was not found.");
        if (sent == null || sent.getWoundEvaluation() == null || blank(sent.getWoundEvaluation().getImageBase64())) {
            return fail(reply, "No wound image was sent.");
        }
        byte[] image = Images.fromBase64(sent.getWoundEvaluation().getImageBase64());
        try {
            Images.read(image);
        } catch (IOException e) {
            return fail(reply, "The wound image could not be read.");
        }
        WoundRec w;
        if (sent.getWoundId() == null || sent.getWoundId() == 0) {
            if (sent.getModelId() == null || sent.getSitex() == null || sent.getSitey() == null) return fail(reply, "The wound location is missing.");
            w = store.newWound(null, p, sent.getSitex(), sent.getSitey(), sent.getModelId());
        } else {
            w = wound(sent, s);
            if (w == null || !w.wound.getPatientId().equals(p.patient.getPatientId())) return fail(reply, "The wound was not found.");
        }
        Integer userId = sent.getWoundEvaluation().getUserId() != null ? sent.getWoundEvaluation().getUserId() : s.account.seed.user.getUserId();
        EvalRec e = store.newEval(null, w, System.currentTimeMillis(), userId, sent.getWoundEvaluation().getDebridement(), image);
        Store.merge(req.getPatient(), p.patient, "patientId", "searchTerm");
        if (req.getPatientDocumentation() != null) p.documentation = req.getPatientDocumentation();
        reply.setWound(woundWith(e, summary(e)));
        return ok(reply);
    }

    private static MWCContainer updateEvaluation(MWCContainer req, MWCContainer reply, SessionRec s) {
        WoundEvaluation sent = req.getWound() == null ? null : req.getWound().getWoundEvaluation();
        EvalCreateStageTwo stage = sent == null ? null : sent.getStageTwo();
        if (stage == null) return fail(reply, "No evaluation data was sent.");
        EvalRec e = eval(sent.getWoundEvaluationId() != null ? sent.getWoundEvaluationId() : stage.getWoundEvaluationId(), s);
        if (e == null) return fail(reply, "The evaluation was not found.");
        e.stageTwo = stage;
        List<ObservationSelected> chosen = new ArrayList<>();
        if (stage.getNewlySelectedObs() != null) for (ObservationSelected o : stage.getNewlySelectedObs()) {
            if (o.getObservationId() != null && o.getObservationId() != 0) chosen.add(o);
        }
        e.selections = chosen;
        e.dressings = stage.getSelectedDressingIds() == null ? new ArrayList<>() : new ArrayList<>(stage.getSelectedDressingIds());
        e.eval.setComplete(true);
        return ok(reply);
    }

    private static MWCContainer analysis(MWCContainer req, MWCContainer reply, SessionRec s) throws IOException {
        WoundRec w = wound(req.getWound(), s);
        Integer id = req.getWound() == null || req.getWound().getWoundEvaluation() == null ? null
                : req.getWound().getWoundEvaluation().getWoundEvaluationId();
        EvalRec e = id != null && id != 0 ? eval(id, s) : (w == null ? null : store.latest(w));
        if (e == null) return fail(reply, "The evaluation was not found.");
        EvalRec prev = store.previous(e);
        WoundEvaluation we = summary(e);
        we.setWoundAnalysis(e.analysis);
        we.setDepth(e.analysis.getDepth());
        we.setNoDot(e.analysis.isNoDot());
        we.setNoWound(e.analysis.isNoWound());
        if (prev != null) {
            we.setPrevEvalId(prev.eval.getWoundEvaluationId());
            we.setPrevWoundAnalysis(prev.analysis);
            we.setPrevDepth(prev.analysis.getDepth());
        }
        we.setGalleryImageBase64(Images.base64(Images.analysisImage(e.image, e.analysis)));
        reply.setWound(woundWith(e, we));
        return ok(reply);
    }

    private static MWCContainer notify(ReportNotification rn, PatientRec p, MWCContainer reply) {
        store.notifications.add(rn);
        for (Store.SeedList l : store.seed.mailingLists) {
            if (!rn.getEmailListIds().contains(l.listId)) continue;
            for (Integer userId : l.userIds) {
                for (Account a : store.accounts.values()) {
                    if (!a.seed.user.getUserId().equals(userId)) continue;
                    store.outbox.add("To: " + a.seed.email + "\nSubject: " + rn.getReportStatus() + " wound report\n\nPatient "
                            + p.patient.getFirstName() + " " + p.patient.getLastName() + " (" + p.patient.getMedicalRecordNumber()
                            + "), evaluations " + rn.getWoundEvaluationIds() + " (list: " + l.listDesc + ")");
                }
            }
        }
        return ok(reply);
    }
}
