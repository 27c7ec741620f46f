// The main tab's page. It talks to the app only through the bridge `Android`, and to the owner's
// backend through the one request that Android.getInitQueryString() names.
var PAGES = ["divBlogs", "divBlogPage", "divOptionsPage", "divAboutPage"];
var owner = null;
var posts = [];
var currentPost = null;
var currentPage = "divBlogs";
var isForeground = true;

function $(id) { return document.getElementById(id); }

function escapeHtml(s) {
  return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
}

function showPage(page) {
  for (var i = 0; i < PAGES.length; i++) $(PAGES[i]).style.display = PAGES[i] == page ? "block" : "none";
  currentPage = page;
  Android.setCurrPage(page);
}

// Loads the owner's record and posts, stores what the other tabs and the poller read, and lists the posts.
function getBlogs() {
  var url = Android.getInitQueryString() + "&id=" + encodeURIComponent(Android.getOwnerUserID()) +
    "&username=" + encodeURIComponent(Android.getOwnerUsername());
  var request = new XMLHttpRequest();
  request.open("GET", url, true);
  request.onload = function () {
    var data;
    try {
      if (request.status != 200) throw new Error("status " + request.status);
      data = JSON.parse(request.responseText);
    } catch (e) {
      Android.showToast("Unable to refresh. Please try again later.");
      return;
    }
    owner = data.owner;
    posts = data.posts;
    Android.savePref("OWNER_SOUNDCLOUD", owner.soundcloud);
    Android.savePref("OWNER_BLOGTALK", owner.blogtalk);
    Android.savePref("OWNER_MUSICFEED", owner.musicfeed);
    Android.savePref("OWNER_TWITTER", owner.twitter);
    Android.savePref("OWNER_DESCRIPTION", owner.description);
    Android.savePref("LATEST_BLOGID", String(posts.length > 0 ? posts[0].id : 0));
    Android.setHasPhone(Android.getOwnerUserPhone());
    Android.setHasText(Android.getOwnerUserText());
    Android.setHasStreamLink(Android.getOwnerUserListenLive());
    Android.setHasPhotosLink(owner.photos);
    Android.setHasVideosLink(owner.videos);
    listBlogs();
  };
  request.onerror = function () {
    Android.showToast("Unable to refresh. Please try again later.");
  };
  request.send();
}

function listBlogs() {
  $("appName").textContent = Android.getOwnerUserAppName();
  var html = "";
  for (var i = 0; i < posts.length; i++) {
    html += '<li onclick="openBlog(' + i + ')">' + escapeHtml(posts[i].title) +
      '<div class="date">' + escapeHtml(posts[i].date) + "</div></li>";
  }
  $("blogList").innerHTML = html;
  showPage("divBlogs");
}

function openBlog(index) {
  currentPost = posts[index];
  $("blogTitle").textContent = currentPost.title;
  $("blogDate").textContent = currentPost.date;
  $("blogStory").textContent = currentPost.story;
  showPage("divBlogPage");
  Android.trackEvent("Read Blog", currentPost.title);
}

function ReturnToMainPage() {
  showPage("divBlogs");
}

function ShareBlog() {
  Android.showAlert("Share via", ["Email", "Text Message", "Twitter", "Facebook"], 0, false, "ShareBlogVia");
}

function ShareBlogVia(choice) {
  var title = currentPost.title, link = currentPost.link;
  switch (parseInt(choice, 10)) {
    case 0: Android.sendEmail("", title, currentPost.story + "\n\n" + link); break;
    case 1: Android.sendSMS("", title + " " + link); break;
    case 2:
      var twitter = owner.twitter || Android.getOwnerUserTwitter();
      Android.sendTweet(title + " " + link + (twitter ? " via @" + twitter : ""),
        "http://twitter.com/share?url=" + encodeURIComponent(link) + "&text=" + encodeURIComponent(title) +
        (twitter ? "&via=" + encodeURIComponent(twitter) : ""));
      break;
    case 3:
      Android.launchURL("http://www.facebook.com/sharer.php?u=" + encodeURIComponent(link) + "&t=" + encodeURIComponent(title));
      break;
  }
}

function PAGE_AboutPage() {
  $("aboutName").textContent = Android.getOwnerUserAppName();
  $("aboutDesc").textContent = owner ? owner.description : Android.getOwnerUserDesc();
  $("aboutVersion").textContent = "Version " + Android.getVersionName();
  showPage("divAboutPage");
}

function PAGE_OptionsPage() {
  var refresh = Android.getPref("PREF_REFRESH_CONTENT", "24");
  $("optRefresh").value = refresh == "-1" ? "24" : refresh;
  $("optVibrate").checked = Android.getPref("PREF_VIBRATE", "0") == "1";
  $("optVisual").checked = Android.getPref("PREF_VISUAL_NOTIFY", "0") == "1";
  showPage("divOptionsPage");
}

function SaveOptions() {
  var refresh = $("optRefresh").value;
  Android.savePref("PREF_REFRESH_CONTENT", refresh);
  Android.savePref("PREF_VIBRATE", $("optVibrate").checked ? "1" : "0");
  Android.savePref("PREF_VISUAL_NOTIFY", $("optVisual").checked ? "1" : "0");
  if (refresh == "0") Android.stopPushService();
  else Android.startPushService();
  Android.showToast("Options saved");
  showPage("divBlogs");
}

function sendRecommend() {
  var name = Android.getOwnerUserAppName();
  Android.sendEmail("", "Check out " + name, "I'm enjoying the " + name + " app. Get it at " + Android.getOwnerUserSite());
}

function launchSite() {
  Android.launchURL(Android.getOwnerUserSite());
}

// True when dotted version a is newer than b.
function isNewer(a, b) {
  var x = String(a).split("."), y = String(b).split(".");
  for (var i = 0; i < Math.max(x.length, y.length); i++) {
    var d = (parseInt(x[i], 10) || 0) - (parseInt(y[i], 10) || 0);
    if (d != 0) return d > 0;
  }
  return false;
}

function CheckUpgradeMenu() {
  if (!owner) {
    Android.showToast("Please Refresh first.");
  } else if (isNewer(owner.version, Android.getVersionName())) {
    Android.showConfirm("Version " + owner.version + " is available. Upgrade now?", ["Upgrade", "Later"], 0, false, "UpgradeChoice");
  } else {
    Android.showToast("You have the latest version.");
  }
}

function UpgradeChoice(choice) {
  if (choice == "0") Android.launchURL(owner.upgrade);
}

function sendFeedack() {
  Android.sendEmail(Android.getOwnerUserEmail(), Android.getOwnerUserAppName() + " feedback",
    "\n\nModel: " + Android.getModel() + ", Android " + Android.getOS() + ", app " + Android.getVersionName());
}

function phoneCall() {
  Android.callPhone(Android.getOwnerUserPhone());
}

function phoneText() {
  Android.sendSMS(Android.getOwnerUserText(), "");
}

function launchListenLive() {
  Android.launchURL(Android.getOwnerUserListenLive());
}

function rateThisApp() {
  Android.launchURL("https://play.google.com/store/apps/details?id=com.wellalor");
}

function launchPhotos() {
  Android.launchURL(owner.photos);
}

function launchVideos() {
  Android.launchURL(owner.videos);
}

function setForegroundGlobal(foreground) {
  isForeground = foreground;
}

function Device_executeFOREGROUND() {
  setForegroundGlobal(true);
}

function Device_executeKEYBACK() {
  if (currentPage != "divBlogs") ReturnToMainPage();
  else Android.requestBackground();
}

function Device_executeEXIT() {
  Android.exitApp();
}

window.onload = getBlogs;
