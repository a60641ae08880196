// Stand-in for a mail service, which can't be had here: parse-server hands it each message (the
// password reset mails), and it writes the message (to, subject, text) as a JSON file to the
// folder PARSE_MAIL_DIR, where tests read it.
const fs = require('fs');
const path = require('path');

const mailDir = process.env.PARSE_MAIL_DIR || path.join(process.cwd(), 'mail');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(mailDir, { recursive: true });
    const file = path.join(mailDir, `${Date.now()}-${Math.random().toString(36).slice(2)}.json`);
    fs.writeFileSync(file, JSON.stringify({ to, subject, text }));
    return Promise.resolve();
  },
};
