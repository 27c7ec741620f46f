// The main tab's page (src/main/assets/www/app.js) against a fake bridge, document and request.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const vm = require('vm');

const code = fs.readFileSync(path.join(__dirname, '../../main/assets/www/app.js'), 'utf8');
const INIT = {
  owner: { soundcloud: '', blogtalk: 'talkshow', musicfeed: 'http://feed/podcast.xml', twitter: 'owner',
    description: 'About us', photos: 'http://photos', videos: '', version: '1.2', upgrade: 'http://upgrade' },
  posts: [{ id: 7, title: 'Newest', date: '2026-12-17', story: 'Story 7', link: 'http://posts/7' },
    { id: 5, title: 'Older', date: '2026-12-01', story: 'Story 5', link: 'http://posts/5' }],
};

function load(response = { status: 200, body: JSON.stringify(INIT) }, prefs = {}) {
  const calls = [];
  const answers = { getInitQueryString: 'http://backend/init?v=1', getOwnerUserID: '42', getOwnerUsername: 'owner',
    getOwnerUserPhone: '5550100', getOwnerUserText: '', getOwnerUserListenLive: 'http://live', getVersionName: '1.0',
    getOwnerUserAppName: 'Station' };
  const Android = new Proxy({}, { get: (_, name) => (...args) => {
    calls.push([name, ...args]);
    if (name === 'savePref') prefs[args[0]] = args[1];
    if (name === 'getPref') return args[0] in prefs ? prefs[args[0]] : args[1];
    return answers[name];
  } });
  const elements = {};
  const document = { getElementById: (id) => elements[id] || (elements[id] = { style: {}, textContent: '', innerHTML: '', value: '', checked: false }) };
  const requests = [];
  class XMLHttpRequest {
    open(method, url) { this.url = url; requests.push(url); }
    send() {
      if (!response) return this.onerror();
      this.status = response.status;
      this.responseText = response.body;
      this.onload();
    }
  }
  const page = { Android, document, XMLHttpRequest, window: {} };
  vm.runInNewContext(code, page);
  const called = (name) => calls.filter((c) => c[0] === name).map((c) => c.slice(1));
  return { page, calls, called, prefs, elements, requests };
}

test('refresh stores the owner\'s feeds and newest post, says which links exist and lists the posts', () => {
  const { page, called, prefs, elements, requests } = load();
  page.getBlogs();
  assert.deepStrictEqual(requests, ['http://backend/init?v=1&id=42&username=owner']);
  assert.strictEqual(prefs.OWNER_BLOGTALK, 'talkshow');
  assert.strictEqual(prefs.OWNER_MUSICFEED, 'http://feed/podcast.xml');
  assert.strictEqual(prefs.OWNER_TWITTER, 'owner');
  assert.strictEqual(prefs.OWNER_DESCRIPTION, 'About us');
  assert.strictEqual(prefs.LATEST_BLOGID, '7');
  assert.deepStrictEqual(called('setHasPhone'), [['5550100']]);
  assert.deepStrictEqual(called('setHasPhotosLink'), [['http://photos']]);
  assert.deepStrictEqual(called('setHasVideosLink'), [['']]);
  assert.match(elements.blogList.innerHTML, /openBlog\(0\)">Newest.*openBlog\(1\)">Older/);
  assert.deepStrictEqual(called('setCurrPage'), [['divBlogs']]);
});

test('a failed refresh tells the user and leaves the stored prefs alone', () => {
  for (const response of [null, { status: 500, body: 'oops' }]) {
    const { page, called, prefs } = load(response, { LATEST_BLOGID: '3' });
    page.getBlogs();
    assert.deepStrictEqual(prefs, { LATEST_BLOGID: '3' });
    assert.strictEqual(called('showToast').length, 1);
  }
});

test('opening a post shows it, and sharing it offers four ways that each reach the bridge', () => {
  const { page, called, elements } = load();
  page.getBlogs();
  page.openBlog(1);
  assert.strictEqual(elements.blogTitle.textContent, 'Older');
  assert.strictEqual(elements.divBlogPage.style.display, 'block');
  assert.strictEqual(elements.divBlogs.style.display, 'none');
  page.ShareBlog();
  const [alert] = called('showAlert');
  assert.strictEqual(alert[4], 'ShareBlogVia');
  assert.strictEqual(alert[1].length, 4);
  page.ShareBlogVia('0');
  page.ShareBlogVia('1');
  page.ShareBlogVia('2');
  page.ShareBlogVia('3');
  assert.deepStrictEqual(called('sendEmail'), [['', 'Older', 'Story 5\n\nhttp://posts/5']]);
  assert.deepStrictEqual(called('sendSMS'), [['', 'Older http://posts/5']]);
  assert.strictEqual(called('sendTweet')[0][0], 'Older http://posts/5 via @owner');
  assert.match(called('launchURL')[0][0], /^http:\/\/www\.facebook\.com\/sharer\.php\?u=http%3A%2F%2Fposts%2F5&t=Older$/);
});

test('saving options stores them and starts the poller, or stops it when off', () => {
  const on = load(undefined, { PREF_REFRESH_CONTENT: '-1' });
  on.page.PAGE_OptionsPage();
  assert.strictEqual(on.elements.optRefresh.value, '24');
  on.elements.optRefresh.value = '6';
  on.elements.optVibrate.checked = true;
  on.page.SaveOptions();
  assert.deepStrictEqual(on.prefs, { PREF_REFRESH_CONTENT: '6', PREF_VIBRATE: '1', PREF_VISUAL_NOTIFY: '0' });
  assert.strictEqual(on.called('startPushService').length, 1);
  assert.strictEqual(on.called('stopPushService').length, 0);

  const off = load();
  off.page.PAGE_OptionsPage();
  off.elements.optRefresh.value = '0';
  off.page.SaveOptions();
  assert.strictEqual(off.prefs.PREF_REFRESH_CONTENT, '0');
  assert.strictEqual(off.called('stopPushService').length, 1);
  assert.strictEqual(off.called('startPushService').length, 0);
});

test('back returns from a sub-page to the list, and from the list sends the app to the background', () => {
  const { page, called } = load();
  page.PAGE_AboutPage();
  page.Device_executeKEYBACK();
  assert.deepStrictEqual(called('setCurrPage'), [['divAboutPage'], ['divBlogs']]);
  assert.strictEqual(called('requestBackground').length, 0);
  page.Device_executeKEYBACK();
  assert.strictEqual(called('requestBackground').length, 1);
});

test('the upgrade check offers a newer version and opens where to get it', () => {
  const newer = load();
  newer.page.getBlogs();
  newer.page.CheckUpgradeMenu();
  assert.strictEqual(newer.called('showConfirm')[0][4], 'UpgradeChoice');
  newer.page.UpgradeChoice('0');
  assert.deepStrictEqual(newer.called('launchURL'), [['http://upgrade']]);

  const same = load({ status: 200, body: JSON.stringify({ ...INIT, owner: { ...INIT.owner, version: '1.0' } }) });
  same.page.getBlogs();
  same.page.CheckUpgradeMenu();
  assert.strictEqual(same.called('showConfirm').length, 0);
  assert.deepStrictEqual(same.called('showToast'), [['You have the latest version.']]);
});
